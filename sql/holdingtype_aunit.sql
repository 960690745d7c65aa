-- Parcels (current version) of kebele adminUnit, or of every kebele when it is all:
-- count and area in m2 by holding type: private (1), communal (2), state (3 and federal 4).
select count(*) filter (where d.holdingtype = 1) as pnum,
       coalesce(sum(d.area) filter (where d.holdingtype = 1), 0) as parea,
       count(*) filter (where d.holdingtype = 2) as cnum,
       coalesce(sum(d.area) filter (where d.holdingtype = 2), 0) as carea,
       count(*) filter (where d.holdingtype in (3, 4)) as snum,
       coalesce(sum(d.area) filter (where d.holdingtype in (3, 4)), 0) as sarea
from parcel p
join parcel_data d on d.dataid = p.dataid
where ('$model.adminUnit' = 'all' or substring(p.upi, 1, 9) = '$model.adminUnit')
