-- Current parcels of the kebele adminUnit whose holder was born between date2 and date1 (epoch ms, either order).
-- A parcel counts once, by the sex of its first holder born in that range (the individual holder,
-- else the first group member), as in dao/tmap/MapByAgeGA.java; area in m2.
-- tmg and tfg count the male and female guardians of the holders born in that range.
with cur as (
    select d.dataid, d.area
    from parcel p
    join parcel_data d on d.dataid = p.dataid
    where substring(p.upi, 1, 9) = '$model.adminUnit'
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
select count(*) filter (where f.sex = 1) as tmunder, coalesce(sum(f.area) filter (where f.sex = 1), 0) as muarea,
    count(*) filter (where f.sex = 2) as tfunder, coalesce(sum(f.area) filter (where f.sex = 2), 0) as fuarea,
    (select count(*) from h join guardian gu on gu.personid = h.id join person gp on gp.id = gu.guardianid
        where gp.sex = 1) as tmg,
    (select count(*) from h join guardian gu on gu.personid = h.id join person gp on gp.id = gu.guardianid
        where gp.sex = 2) as tfg
from f
