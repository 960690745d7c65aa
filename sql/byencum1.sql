-- Per kebele (admin, or every kebele when it is all): parcels whose current version was
-- written or moved in [date1, date2) (all land use types), counted by encumbrance:
-- right of way (1), rental arrangement or lease (2), other (3), none (4).
select coalesce(k.name || ' - ', '') || x.kcode as kebele,
       count(*) filter (where x.enc = 1) as right_of_way,
       count(*) filter (where x.enc = 2) as rental_arrangement_or_leases,
       count(*) filter (where x.enc = 3) as other,
       count(*) filter (where x.enc = 4) as none
from (select substring(p.upi, 1, 9) as kcode, d.encumbrancetype as enc
      from parcel p
      join parcel_data d on d.dataid = p.dataid
      join auditinfo a on a.id = d.aid
      where a.time >= $model.date1 and a.time < $model.date2
        and ('$model.admin' = 'all' or substring(p.upi, 1, 9) = '$model.admin')) x
left join kebele k on k.code = x.kcode
group by x.kcode, k.name
order by x.kcode
