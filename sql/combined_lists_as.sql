-- Holdings of every holding type of the kebele adminUnit, at any stage, of any land use, with area in [area1, area2) m2.
-- firstname: the organisation, else the first name of the holder or of each group member.
select p.upi,
    coalesce((select o.organizationname from organizationholder o where o.dataid = d.dataid limit 1),
        (select ps.firstname from individualholder i join person ps on ps.id = i.personid
            where i.dataid = d.dataid limit 1),
        (select string_agg(ps.firstname, ', ' order by g.ord) from groupholdingmembers g
            join person ps on ps.id = g.personid where g.dataid = d.dataid)) as firstname,
    l.textvalue as tex, d.area, h.textvalue
from parcel p
join parcel_data d on d.dataid = p.dataid
left join landusetypes l on l.code = d.landusetype
left join holdingtypes h on h.code = d.holdingtype
where d.area >= $model.area1 and d.area < $model.area2
    and substring(p.upi, 1, 9) = '$model.adminUnit'
order by p.upi
