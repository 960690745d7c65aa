-- Public display list: one row per holder (person, group member or organisation) of each parcel
-- of the kebele whose current version is at stage 10 (confirmed by public display) and was
-- last written or moved in the period. b: the dispute types of the parcel, c: their status
-- (dispute.handledby holds the disputestatustypes code); both null without a dispute.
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
)
select p.upi, h.firstname as t, h.fathername as fname, h.grandfathername as gfname, h.sex as s,
    ht.textvalue, d.area, ds.b, ds.c
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
left join holders h on h.dataid = d.dataid
left join holdingtypes ht on ht.code = d.holdingtype
left join lateral (
    select string_agg(dt.textvalue, ', ' order by x.ord) as b, string_agg(st.textvalue, ', ' order by x.ord) as c
    from dispute x
    left join disputetypes dt on dt.code = x.disputetype
    left join disputestatustypes st on st.code = x.handledby
    where x.dataid = d.dataid
) ds on true
where d.stage = 10
    and a.time >= $model.date1 and a.time < $model.date2
    and substring(p.upi, 1, 9) = '$model.aUnit'
order by p.upi, h.ord
