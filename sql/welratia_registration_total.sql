-- Parcels of kebele aUnit (or of every kebele when it is all) whose current version was written
-- or moved in [date1, date2), of every holding type, counted by current stage: columns a to n are
-- stages 1 to 14. q (demarcation) counts the parcels of the kebele that have a geometry and no
-- registration yet.
select
       count(*) filter (where d.stage = 1) as a,
       count(*) filter (where d.stage = 2) as b,
       count(*) filter (where d.stage = 3) as c,
       count(*) filter (where d.stage = 4) as d,
       count(*) filter (where d.stage = 5) as e,
       count(*) filter (where d.stage = 6) as f,
       count(*) filter (where d.stage = 7) as g,
       count(*) filter (where d.stage = 8) as h,
       count(*) filter (where d.stage = 9) as i,
       count(*) filter (where d.stage = 10) as j,
       count(*) filter (where d.stage = 11) as k,
       count(*) filter (where d.stage = 12) as l,
       count(*) filter (where d.stage = 13) as m,
       count(*) filter (where d.stage = 14) as n,
       (select count(*) from parcelgeometry g where not exists (select 1 from parcel r where r.upi = g.upi)
            and ('$model.aUnit' = 'all' or substring(g.upi, 1, 9) = '$model.aUnit')) as q
from parcel p
join parcel_data d on d.dataid = p.dataid
join auditinfo a on a.id = d.aid
where a.time >= $model.date1 and a.time < $model.date2
  and ('$model.aUnit' = 'all' or substring(p.upi, 1, 9) = '$model.aUnit')
