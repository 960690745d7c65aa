-- Current parcels at stage dataStatus of the kebele adminUnit (or of every kebele for all) with
-- area in [area1, area2) m2: count and area by household head type (male, female, joint,
-- institution), classified as in dao/tmap/MapParcelByHK.java. Heads of no known sex are left out.
with c as (
    select d.area,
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
    where ('$model.adminUnit' = 'all' or substring(p.upi, 1, 9) = '$model.adminUnit')
        and d.stage = $model.dataStatus
        and d.area >= $model.area1 and d.area < $model.area2
)
select count(*) filter (where hk = 'm') as mpcount, coalesce(sum(area) filter (where hk = 'm'), 0) as marea,
    count(*) filter (where hk = 'f') as fpcount, coalesce(sum(area) filter (where hk = 'f'), 0) as farea,
    count(*) filter (where hk = 'g') as jointcount, coalesce(sum(area) filter (where hk = 'g'), 0) as jarea,
    count(*) filter (where hk = 'o') as inscount, coalesce(sum(area) filter (where hk = 'o'), 0) as iarea
from c
