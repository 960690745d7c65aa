-- Per kebele: current parcels at the stage of the model whose last write or stage change lies in
-- [timeFrom, timeTo), by household head: male, female, no gender, group (joint), organisation.
-- The head is classified as in dao/tmap/MapParcelByHK.java.
with c as (
    select substring(p.upi, 1, 9) as kcode,
    case when exists (select 1 from organizationholder o where o.dataid = d.dataid) then 'o'
        when ih.n > 0 then case ih.sex when 1 then 'm' when 2 then 'f' else 'u' end
        when gm.n > 1 then 'g'
        when gm.n = 1 then case gm.sex when 1 then 'm' when 2 then 'f' else 'u' end
        else 'u' end as hk
    from parcel p
    join parcel_data d on d.dataid = p.dataid
    join auditinfo a on a.id = d.aid
    cross join lateral (select count(*) as n, min(ps.sex) as sex from individualholder i
        left join person ps on ps.id = i.personid where i.dataid = d.dataid) ih
    cross join lateral (select count(*) as n, min(ps.sex) as sex from groupholdingmembers g
        left join person ps on ps.id = g.personid where g.dataid = d.dataid) gm
    where d.stage = $model.stage
        and a.time >= $model.timeFrom and a.time < $model.timeTo
)
select coalesce(k.name, '') as $model.lang, c.kcode,
    count(*) filter (where c.hk = 'm') as mh,
    count(*) filter (where c.hk = 'f') as fh,
    count(*) filter (where c.hk = 'u') as ngh,
    count(*) filter (where c.hk = 'g') as gh,
    count(*) filter (where c.hk = 'o') as org
from c
left join kebele k on k.code = c.kcode
group by c.kcode, k.name
order by c.kcode
