-- Approval checklist: one row per holder of each parcel of every kebele whose current version is at
-- the given stage, with the guardian of the holder (if any) and the share of the holder in percent
-- (100 for a single holder or an organisation). fistname is the name the Java reads.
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
select h.idno, h.firstname as fistname, h.fathername as fname, h.grandfathername as gfname, h.sex as persex,
    gp.firstname as guardianname, gp.fathername as guardianfname, gp.grandfathername as guardiangfname,
    d.area, p.upi, h.share
from parcel p
join parcel_data d on d.dataid = p.dataid
left join holders h on h.dataid = d.dataid
left join guardian gu on gu.personid = h.personid
left join person gp on gp.id = gu.guardianid
where d.stage = $model.stage
order by p.upi, h.ord
