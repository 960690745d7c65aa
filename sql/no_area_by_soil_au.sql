-- Per kebele (admin, or every kebele when it is all): parcels whose current version was
-- written or moved in [date1, date2), of land use type land, counted with their area in m2
-- by soil fertility: high (1), medium (2), low (3).
select coalesce(k.name || ' - ', '') || x.kcode as kebele,
       count(*) filter (where x.soil = 1) as hcount, coalesce(sum(x.area) filter (where x.soil = 1), 0) as hsum,
       count(*) filter (where x.soil = 2) as mcount, coalesce(sum(x.area) filter (where x.soil = 2), 0) as msum,
       count(*) filter (where x.soil = 3) as lcount, coalesce(sum(x.area) filter (where x.soil = 3), 0) as lsum
from (select substring(p.upi, 1, 9) as kcode, d.soilfertilitytype as soil, d.area
      from parcel p
      join parcel_data d on d.dataid = p.dataid
      join auditinfo a on a.id = d.aid
      where a.time >= $model.date1 and a.time < $model.date2
        and d.landusetype = $model.land
        and ('$model.admin' = 'all' or substring(p.upi, 1, 9) = '$model.admin')) x
left join kebele k on k.code = x.kcode
group by x.kcode, k.name
order by x.kcode
