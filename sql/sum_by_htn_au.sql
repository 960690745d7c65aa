-- Per kebele (admin, or every kebele when it is all): certificates issued in [date1, date2),
-- that is parcels whose current version was moved to stage 14 (certificate issued) in that
-- period, counted by holding type: private (1), state (3 and federal 4), communal (2).
select coalesce(k.name || ' - ', '') || x.kcode as kebele,
       count(*) filter (where x.ht = 1) as pcount,
       count(*) filter (where x.ht in (3, 4)) as scount,
       count(*) filter (where x.ht = 2) as ccount
from (select substring(p.upi, 1, 9) as kcode, d.holdingtype as ht
      from parcel p
      join parcel_data d on d.dataid = p.dataid
      join auditinfo a on a.id = d.aid
      where d.stage = 14
        and a.time >= $model.date1 and a.time < $model.date2
        and ('$model.admin' = 'all' or substring(p.upi, 1, 9) = '$model.admin')) x
left join kebele k on k.code = x.kcode
group by x.kcode, k.name
order by x.kcode
