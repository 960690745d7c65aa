-- Parcel registrations (data versions entered, audit operation: register parcel UPI) in
-- [date1, date2) of parcels of kebele aUnit (or of every kebele when it is all), counted by
-- the role of the user who entered them. No role stands for column o (WORCOR): it stays 0.
select count(*) filter (where u.role = 'FIRST_ENTRY_OPERATOR') as a,
       count(*) filter (where u.role = 'CORRECTION_FIRST_ENTRY_OPERATOR') as b,
       count(*) filter (where u.role = 'SUPERVISOR') as c,
       count(*) filter (where u.role = 'SECOND_ENTRY_OPERATOR') as d,
       count(*) filter (where u.role = 'GIS_EXPERT') as e,
       count(*) filter (where u.role = 'ADMINISTRATOR') as f,
       count(*) filter (where u.role = 'CORRECTION_SECOND_ENTRY_OPERATOR') as g,
       count(*) filter (where u.role = 'CORRECTION_SUPERVISOR') as h,
       count(*) filter (where u.role = 'FINAL_DATA_APPROVER') as i,
       count(*) filter (where u.role = 'CERTIFICATE_ISSUER') as j,
       count(*) filter (where u.role = 'MINOR_CORRECTION_OFFICER') as k,
       count(*) filter (where u.role = 'WOREDA_COORDINATOR') as l,
       count(*) filter (where u.role = 'CERTIFICATE_PRINTER') as m,
       count(*) filter (where u.role = 'POSTPDCOORDINATOR') as n,
       0 as o
from auditinfo a
join users u on u.username = a.username
where a.operation like 'register parcel %'
  and a.time >= $model.date1 and a.time < $model.date2
  and ('$model.aUnit' = 'all' or substring(split_part(a.operation, ' ', 3), 1, 9) = '$model.aUnit')
