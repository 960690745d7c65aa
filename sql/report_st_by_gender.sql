-- Per kebele: all current parcels (any stage) by household head, with their areas in whole
-- hectares: male, female, no gender (u), group (joint), organisation.
-- The head is classified as in dao/tmap/MapParcelByHK.java.
with c as (
    select substring(p.upi, 1, 9) as kcode, d.area,
    case when exists (select 1 from organizationholder o where o.dataid = d.dataid) then 'o'
        when ih.n > 0 then case ih.sex when 1 then 'm' when 2 then 'f' else 'u' end
        when gm.n > 1 then 'g'
        when gm.n = 1 then case gm.sex when 1 then 'm' when 2 then 'f' else 'u' end
        else 'u' end as hk
    from parcel p
    join parcel_data d on d.dataid = p.dataid
    cross join lateral (select count(*) as n, min(ps.sex) as sex from individualholder i
        left join person ps on ps.id = i.personid where i.dataid = d.dataid) ih
    cross join lateral (select count(*) as n, min(ps.sex) as sex from groupholdingmembers g
        left join person ps on ps.id = g.personid where g.dataid = d.dataid) gm
)
select coalesce(k.name, '') as $model.lang, c.kcode,
    count(*) filter (where c.hk = 'm') as mh,
    count(*) filter (where c.hk = 'f') as fh,
    count(*) filter (where c.hk = 'u') as ngh,
    count(*) filter (where c.hk = 'g') as gh,
    count(*) filter (where c.hk = 'o') as org,
    round(coalesce(sum(c.area) filter (where c.hk = 'o'), 0)::numeric / 10000) as orghectar,
    round(coalesce(sum(c.area) filter (where c.hk = 'f'), 0)::numeric / 10000) as fhectar,
    round(coalesce(sum(c.area) filter (where c.hk = 'm'), 0)::numeric / 10000) as mhectar,
    round(coalesce(sum(c.area) filter (where c.hk = 'g'), 0)::numeric / 10000) as ghectar,
    round(coalesce(sum(c.area) filter (where c.hk = 'u'), 0)::numeric / 10000) as uhectar
from c
left join kebele k on k.code = c.kcode
group by c.kcode, k.name
order by c.kcode
