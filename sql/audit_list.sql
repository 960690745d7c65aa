-- Audit trail entries of one user with time in [date1, date2), with the role of the user.
select a.username, u.role, a.time, a.operation
from auditinfo a
left join users u on u.username = a.username
where a.username = '$model.user'
    and a.time >= $model.date1 and a.time < $model.date2
order by a.time, a.id
