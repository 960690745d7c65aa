-- Parcels of the kebele whose current version is at the given stage: one row per holder.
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
select p.upi, h.firstname as pername, h.fathername as fname, h.grandfathername as gfname, h.sex as persex,
    lu.textvalue as landusetype, ht.textvalue as holdingtypes, d.area
from parcel p
join parcel_data d on d.dataid = p.dataid
left join holders h on h.dataid = d.dataid
left join landusetypes lu on lu.code = d.landusetype
left join holdingtypes ht on ht.code = d.holdingtype
where d.stage = $model.stage
    and substring(p.upi, 1, 9) = '$model.admin'
order by p.upi, h.ord
