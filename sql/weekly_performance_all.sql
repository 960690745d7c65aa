-- Performance: the parcels of every kebele that the user (all: any user) worked on in the period,
-- that is with an audit entry naming the upi (register, update, change or revert stage) in the
-- period, whatever happened to the parcel since. One row per holder of the current version.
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
worked as (
    select distinct substring(x.operation from '[0-9]{9}/[0-9]{5}') as upi
    from auditinfo x
    where x.time >= $model.date1 and x.time < $model.date2
        and ('$model.user' = 'all' or x.username = '$model.user')
)
select p.upi, h.firstname as pername, h.fathername as fname, h.grandfathername as gfname, h.sex as persex,
    lu.textvalue as landusetype, ht.textvalue as holdingtypes, d.area
from worked w
join parcel p on p.upi = w.upi
join parcel_data d on d.dataid = p.dataid
left join holders h on h.dataid = d.dataid
left join landusetypes lu on lu.code = d.landusetype
left join holdingtypes ht on ht.code = d.holdingtype
order by p.upi, h.ord
