-- Per kebele and land use type: count of current parcels at the stage of the model whose last
-- write or stage change lies in [timeFrom, timeTo). A parcel without land use has lut 0.
select coalesce(k.name, '') as kebname, substring(p.upi, 1, 9) as kcode,
    coalesce(d.landusetype, 0) as lut, coalesce(l.$model.lang, l.textvalue) as lutext, count(*) as c
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
left join landusetypes l on l.code = d.landusetype
left join kebele k on k.code = substring(p.upi, 1, 9)
where d.stage = $model.stage
    and a.time >= $model.timeFrom and a.time < $model.timeTo
group by 1, 2, 3, 4
order by 2, 3
