-- Per kebele (admin, or every kebele when it is all): certificates issued in [date1, date2) for
-- private holdings (holding type 1; current version moved to stage 14 in that period), counted
-- by household head: an organisation holder makes an institution, one individual holder (or a
-- lone group member) is male or female by sex, a group of more than one member is joint.
select coalesce(k.name || ' - ', '') || x.kcode as kebele,
       count(*) filter (where x.hh = 'm') as male,
       count(*) filter (where x.hh = 'f') as female,
       count(*) filter (where x.hh = 'j') as jointe,
       count(*) filter (where x.hh = 'i') as inist
from (select substring(p.upi, 1, 9) as kcode,
             case when exists (select 1 from organizationholder o where o.dataid = d.dataid) then 'i'
                  when (select count(*) from groupholdingmembers g where g.dataid = d.dataid) > 1 then 'j'
                  else (select case pe.sex when 1 then 'm' when 2 then 'f' end
                        from (select personid from individualholder where dataid = d.dataid
                              union all select personid from groupholdingmembers where dataid = d.dataid) h
                        join person pe on pe.id = h.personid limit 1)
             end as hh
      from parcel p
      join parcel_data d on d.dataid = p.dataid
      join auditinfo a on a.id = d.aid
      where d.stage = 14 and d.holdingtype = 1
        and a.time >= $model.date1 and a.time < $model.date2
        and ('$model.admin' = 'all' or substring(p.upi, 1, 9) = '$model.admin')) x
left join kebele k on k.code = x.kcode
group by x.kcode, k.name
order by x.kcode
