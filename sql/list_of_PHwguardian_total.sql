-- Private holders with a guardian: one row per person holding (alone or in a group) a parcel of the
-- kebele, who has a guardian and is under 18 (born after time2 = now - 18 years, not after time3 = now).
-- The current version of the parcel counts whatever user last wrote or moved it.
-- time1 (now - 17 years) is not used: the age limit is the 18 years of time2.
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
select p.upi, h.firstname, h.fathername as fname, h.grandfathername as gfname, h.sex,
    h.address as personaladdress, gp.firstname as a, gp.fathername as guardianfname,
    gp.grandfathername as guardiangfname, gp.sex as b, gp.address as c, d.area
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
join holders h on h.dataid = d.dataid
join guardian gu on gu.personid = h.personid
join person gp on gp.id = gu.guardianid
where substring(p.upi, 1, 9) = '$model.aUnit'
    and h.dateofbirth > $model.time2 and h.dateofbirth <= $model.time3
order by p.upi, h.ord
