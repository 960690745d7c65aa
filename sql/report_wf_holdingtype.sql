-- Per kebele: count of current parcels at the stage of the model whose last write or stage change
-- lies in [timeFrom, timeTo), by holding type: individual (private, 1), communal (2) and public
-- (state 3 or federal 4).
select coalesce(k.name, '') as kebname, substring(p.upi, 1, 9) as kcode,
    count(*) filter (where d.holdingtype = 2) as communal,
    count(*) filter (where d.holdingtype = 1) as individual,
    count(*) filter (where d.holdingtype in (3, 4)) as pub
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
left join kebele k on k.code = substring(p.upi, 1, 9)
where d.stage = $model.stage
    and a.time >= $model.timeFrom and a.time < $model.timeTo
group by 1, 2
order by 2
