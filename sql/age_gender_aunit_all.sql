-- Current parcels of every kebele whose holder was born between date2 and date1 (epoch ms, either order).
-- A parcel counts once, by the sex of its first holder born in that range (the individual holder,
-- else the first group member), as in dao/tmap/MapByAgeGA.java; area in m2.
with cur as (
    select d.dataid, d.area
    from parcel p
    join parcel_data d on d.dataid = p.dataid
), h as (
    select c.dataid, c.area, ps.id, ps.sex, 0 as src, 0 as ord
    from cur c
    join individualholder i on i.dataid = c.dataid
    join person ps on ps.id = i.personid
    where ps.dateofbirth between symmetric $model.date2 and $model.date1
    union all
    select c.dataid, c.area, ps.id, ps.sex, 1, g.ord
    from cur c
    join groupholdingmembers g on g.dataid = c.dataid
    join person ps on ps.id = g.personid
    where ps.dateofbirth between symmetric $model.date2 and $model.date1
), f as (
    select distinct on (dataid) dataid, area, sex from h order by dataid, src, ord
)
select count(*) filter (where f.sex = 1) as tmale, coalesce(sum(f.area) filter (where f.sex = 1), 0) as marea,
    count(*) filter (where f.sex = 2) as tfemale, coalesce(sum(f.area) filter (where f.sex = 2), 0) as farea
from f
