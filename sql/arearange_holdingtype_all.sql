-- Current parcels (any stage) of every kebele with area in [area1, area2) m2: count and area in m2 by holding type:
-- private (1), communal (2) and state (3, with federal 4 as in dao/tmap/MapParcelByHolding.java).
select count(*) filter (where d.holdingtype = 1) as pnum, coalesce(sum(d.area) filter (where d.holdingtype = 1), 0) as parea,
    count(*) filter (where d.holdingtype = 2) as cnum, coalesce(sum(d.area) filter (where d.holdingtype = 2), 0) as carea,
    count(*) filter (where d.holdingtype in (3, 4)) as snum, coalesce(sum(d.area) filter (where d.holdingtype in (3, 4)), 0) as sarea
from parcel p
join parcel_data d on d.dataid = p.dataid
where d.area >= $model.area1 and d.area < $model.area2
