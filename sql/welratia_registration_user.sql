-- Parcel registrations (data versions entered, audit operation: register parcel UPI) in
-- [date1, date2) of parcels of kebele aUnit (or of every kebele when it is all): one count
-- column per user of the users list, in the order of that list.
with r as (
    select a.username from auditinfo a
    where a.operation like 'register parcel %'
      and a.time >= $model.date1 and a.time < $model.date2
      and ('$model.aUnit' = 'all' or substring(split_part(a.operation, ' ', 3), 1, 9) = '$model.aUnit'))
select
#foreach($u in $model.users)
    (select count(*) from r where r.username = '$esc.sql($u.userName)') as u$velocityCount#if($velocityHasNext),#end
#end
