-- State holdings (holding type 3, state, or 4, federal; current version) of kebele admin at every
-- stage, all land use types, with an area in [area1, area2) m2 (no area limit when both are 0):
-- upi, holding organisation, land use text key, area in m2.
select p.upi, o.organizationname, l.textvalue, d.area
from parcel p
join parcel_data d on d.dataid = p.dataid
left join organizationholder o on o.dataid = d.dataid
left join landusetypes l on l.code = d.landusetype
where d.holdingtype in (3, 4)
  and substring(p.upi, 1, 9) = '$model.admin'
  and (($model.area1 = 0 and $model.area2 = 0) or (d.area >= $model.area1 and d.area < $model.area2))
order by p.upi
