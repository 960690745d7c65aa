-- Parcels by data format: parcel_data.dataformat holds the data import's type, the format F01-F06
-- (dataformattype) the parcel came in; parcels entered through the forms have none (0).
-- Current version of each parcel of the kebele (all: every kebele) last written or moved in the period by the user, of the holding type.
select
    count(*) filter (where d.dataformat = 1) as for01count,
    count(*) filter (where d.dataformat = 2) as for02count,
    count(*) filter (where d.dataformat = 3) as for03count,
    count(*) filter (where d.dataformat = 4) as for04count,
    count(*) filter (where d.dataformat = 5) as for05count,
    count(*) filter (where d.dataformat = 6) as for06count
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
where ('$model.aUnit' = 'all' or substring(p.upi, 1, 9) = '$model.aUnit')
    and a.time >= $model.date1 and a.time < $model.date2
    and a.username = '$model.user'
    and d.holdingtype = $model.type
