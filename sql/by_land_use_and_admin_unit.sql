-- Per kebele (admin, or every kebele when it is all): parcels whose current version was written
-- or moved in [date1, date2), counted with their area in m2 by land use type: rain fed annual (1)
-- and perennial (2), irrigated annual (3) and perennial (4), grazing (5), shrubland (6), natural
-- (7) and artificial (8) forest, wetland (9), built-up (10), bareland (11), homestead (12), other (13).
select coalesce(k.name || ' - ', '') || x.kcode as kebele,
       count(*) filter (where x.lu = 1) as racount, coalesce(sum(x.area) filter (where x.lu = 1), 0) as rasum,
       count(*) filter (where x.lu = 2) as rpcount, coalesce(sum(x.area) filter (where x.lu = 2), 0) as rpsum,
       count(*) filter (where x.lu = 3) as iacount, coalesce(sum(x.area) filter (where x.lu = 3), 0) as iasum,
       count(*) filter (where x.lu = 4) as ipcount, coalesce(sum(x.area) filter (where x.lu = 4), 0) as ipsum,
       count(*) filter (where x.lu = 5) as glcount, coalesce(sum(x.area) filter (where x.lu = 5), 0) as glsum,
       count(*) filter (where x.lu = 6) as swcount, coalesce(sum(x.area) filter (where x.lu = 6), 0) as swsum,
       count(*) filter (where x.lu = 7) as nfcount, coalesce(sum(x.area) filter (where x.lu = 7), 0) as nfsum,
       count(*) filter (where x.lu = 8) as afcount, coalesce(sum(x.area) filter (where x.lu = 8), 0) as afsum,
       count(*) filter (where x.lu = 9) as wcount, coalesce(sum(x.area) filter (where x.lu = 9), 0) as wsum,
       count(*) filter (where x.lu = 10) as bacount, coalesce(sum(x.area) filter (where x.lu = 10), 0) as basum,
       count(*) filter (where x.lu = 11) as blcount, coalesce(sum(x.area) filter (where x.lu = 11), 0) as blsum,
       count(*) filter (where x.lu = 12) as hscount, coalesce(sum(x.area) filter (where x.lu = 12), 0) as hssum,
       count(*) filter (where x.lu = 13) as ocount, coalesce(sum(x.area) filter (where x.lu = 13), 0) as osum
from (select substring(p.upi, 1, 9) as kcode, d.landusetype as lu, d.area
      from parcel p
      join parcel_data d on d.dataid = p.dataid
      join auditinfo a on a.id = d.aid
      where a.time >= $model.date1 and a.time < $model.date2
        and ('$model.admin' = 'all' or substring(p.upi, 1, 9) = '$model.admin')) x
left join kebele k on k.code = x.kcode
group by x.kcode, k.name
order by x.kcode
