-- Private holders (every individual holder and group member of a private holding, holding type 1;
-- current version) of kebele admin at every stage, all land use types, with a parcel area in
-- [area1, area2) m2 (no area limit when both are 0): upi, first name, sex, land use text key,
-- date of birth (epoch ms), area in m2.
select p.upi, pe.firstname, pe.sex, l.textvalue, pe.dateofbirth, d.area
from parcel p
join parcel_data d on d.dataid = p.dataid
join (select dataid, personid from individualholder
      union all select dataid, personid from groupholdingmembers) h on h.dataid = d.dataid
join person pe on pe.id = h.personid
left join landusetypes l on l.code = d.landusetype
where d.holdingtype = 1
  and substring(p.upi, 1, 9) = '$model.admin'
  and (($model.area1 = 0 and $model.area2 = 0) or (d.area >= $model.area1 and d.area < $model.area2))
order by p.upi, pe.id
