-- Per kebele: all current parcels (any stage) by holding type, count and area in whole hectares:
-- individual (private, 1), communal (2), public (state, 3) and federal (4).
select coalesce(k.name, '') as $model.lang, substring(p.upi, 1, 9) as kcode,
    count(*) filter (where d.holdingtype = 1) as ind,
    round(coalesce(sum(d.area) filter (where d.holdingtype = 1), 0)::numeric / 10000) as indHectar,
    count(*) filter (where d.holdingtype = 2) as com,
    round(coalesce(sum(d.area) filter (where d.holdingtype = 2), 0)::numeric / 10000) as comHectar,
    count(*) filter (where d.holdingtype = 3) as pub,
    round(coalesce(sum(d.area) filter (where d.holdingtype = 3), 0)::numeric / 10000) as pubHectar,
    count(*) filter (where d.holdingtype = 4) as fed,
    round(coalesce(sum(d.area) filter (where d.holdingtype = 4), 0)::numeric / 10000) as fedHectar
from parcel p
join parcel_data d on d.dataid = p.dataid
left join kebele k on k.code = substring(p.upi, 1, 9)
group by 1, 2
order by 2
