-- Parcels by adjudication source: parcel_data.project holds the dataformat code
-- (1 LIFT, 2 Government, 3 ISLA, 4 REILA, 5 SLMP, 6 ELTAP, 7 IFAD).
-- Current version of each parcel of the kebele (all: every kebele) last written or moved in the period by any user, of any holding type.
select
    count(*) filter (where d.project = 1) as leftcount,
    count(*) filter (where d.project = 2) as govcount,
    count(*) filter (where d.project = 3) as islacount,
    count(*) filter (where d.project = 4) as reilacount,
    count(*) filter (where d.project = 5) as slmpcount,
    count(*) filter (where d.project = 6) as eltapcount,
    count(*) filter (where d.project = 7) as ifadcount
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
where ('$model.aUnit' = 'all' or substring(p.upi, 1, 9) = '$model.aUnit')
    and a.time >= $model.date1 and a.time < $model.date2
