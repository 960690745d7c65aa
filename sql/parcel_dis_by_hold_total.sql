-- Parcels with a dispute, by dispute type (disputetypes 1 Boundary, 2 Ownership, 3 Inheritance, 4 Other):
-- count and area in m2. A parcel with disputes of two types counts under both.
-- Current version of each parcel of the kebele (all: every kebele) last written or moved in the period by the user, of any holding type.
select
    count(*) filter (where q.bound) as boundcount,
    coalesce(sum(q.area) filter (where q.bound), 0) as boundsum,
    count(*) filter (where q.own) as owncount,
    coalesce(sum(q.area) filter (where q.own), 0) as ownsum,
    count(*) filter (where q.inh) as inhcount,
    coalesce(sum(q.area) filter (where q.inh), 0) as inhsum,
    count(*) filter (where q.other) as othercount,
    coalesce(sum(q.area) filter (where q.other), 0) as othersum
from (
    select d.area,
        exists (select 1 from dispute x where x.dataid = d.dataid and x.disputetype = 1) as bound,
        exists (select 1 from dispute x where x.dataid = d.dataid and x.disputetype = 2) as own,
        exists (select 1 from dispute x where x.dataid = d.dataid and x.disputetype = 3) as inh,
        exists (select 1 from dispute x where x.dataid = d.dataid and x.disputetype = 4) as other
    from parcel p
    join parcel_data d on d.dataid = p.dataid
    join auditinfo a on a.id = d.aid
    where ('$model.aUnit' = 'all' or substring(p.upi, 1, 9) = '$model.aUnit')
        and a.time >= $model.date1 and a.time < $model.date2
        and a.username = '$model.user'
) q
