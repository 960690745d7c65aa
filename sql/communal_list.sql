-- Communal holdings (holding type 2) of the kebele adminUnit, at stage dataStatus, of land use landUse, with area in [area1, area2) m2.
-- num: the persons registered as holders with the community.
select p.upi, o.organizationname,
    (select count(*) from individualholder i where i.dataid = d.dataid)
        + (select count(*) from groupholdingmembers g where g.dataid = d.dataid) as num,
    l.textvalue, d.area
from parcel p
join parcel_data d on d.dataid = p.dataid
left join organizationholder o on o.dataid = d.dataid
left join landusetypes l on l.code = d.landusetype
where d.holdingtype = 2
    and d.area >= $model.area1 and d.area < $model.area2
    and substring(p.upi, 1, 9) = '$model.adminUnit'
    and d.stage = $model.dataStatus
    and d.landusetype = $model.landUse
order by p.upi
