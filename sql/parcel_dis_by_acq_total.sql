-- Parcels by means of acquisition (acquisitiontypes 1-8): count and area in m2.
-- Current version of each parcel of the kebele (all: every kebele) last written or moved in the period, by any user.
select
    count(*) filter (where d.acquisitiontype = 1) as redicount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 1), 0) as redisum,
    count(*) filter (where d.acquisitiontype = 2) as inhcount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 2), 0) as inhsum,
    count(*) filter (where d.acquisitiontype = 3) as giftcount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 3), 0) as giftsum,
    count(*) filter (where d.acquisitiontype = 4) as divocount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 4), 0) as divosum,
    count(*) filter (where d.acquisitiontype = 5) as reallocount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 5), 0) as reallosum,
    count(*) filter (where d.acquisitiontype = 6) as excount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 6), 0) as exsum,
    count(*) filter (where d.acquisitiontype = 7) as exccount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 7), 0) as excsum,
    count(*) filter (where d.acquisitiontype = 8) as othercount,
    coalesce(sum(d.area) filter (where d.acquisitiontype = 8), 0) as othersum
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
where ('$model.aUnit' = 'all' or substring(p.upi, 1, 9) = '$model.aUnit')
    and a.time >= $model.date1 and a.time < $model.date2
