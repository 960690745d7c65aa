-- Printed certificates: one row per holder of each parcel of the kebele whose current version is at
-- stage 13 (certificate printed) or 14 (issued after printing) and whose certificate was printed in
-- the period. time: its last change to stage 13 in the audit trail; without one (saved at stage 13
-- or 14 by an import, or moved past stage 13) the time of its current version.
-- date2 comes with the extra day the other reports add, so the end day counts.
-- Holding type: the given one.
with holders as (
    select i.dataid, 0 as ord, per.id as personid, per.firstname, per.fathername, per.grandfathername,
        per.sex, per.idno, per.address, per.dateofbirth, 100 as share
    from individualholder i
    join person per on per.id = i.personid
    union all
    select g.dataid, g.ord, per.id, per.firstname, per.fathername, per.grandfathername,
        per.sex, per.idno, per.address, per.dateofbirth, round(100.0 * g.numerator / nullif(g.denominator, 0))::int
    from groupholdingmembers g
    join person per on per.id = g.personid
    union all
    select o.dataid, 0, null, o.organizationname, null, null, null, null, null, null, 100
    from organizationholder o
),
events as (
    select split_part(x.operation, ' ', 3) as upi, max(x.time) as time
    from auditinfo x
    where x.operation like 'change stage $model.admin/% to 13'
    group by 1
)
select p.upi, h.firstname as a, h.fathername as fname, h.grandfathername as gfname, h.sex as b,
    d.area, coalesce(e.time, a.time) as time, ht.textvalue
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
left join events e on e.upi = p.upi
left join holders h on h.dataid = d.dataid
left join holdingtypes ht on ht.code = d.holdingtype
where substring(p.upi, 1, 9) = '$model.admin' and d.stage in (13, 14)
    and coalesce(e.time, a.time) >= $model.date1 and coalesce(e.time, a.time) < $model.date2
    and d.holdingtype = $model.holding
order by p.upi, h.ord
