-- Parcels by data format F01-F06 (dataformattype): nothing in the database records the format a
-- parcel was imported in. The import keeps only the adjudication source (parcel_data.project, the
-- dataformat codes that summ_adjudication counts), and parcels entered through the forms have no
-- import format at all. So no parcel is known to be of any format, whatever the kebele, period,
-- user (the given one) and holding type (any): every count is 0.
select 0 as for01count, 0 as for02count, 0 as for03count, 0 as for04count, 0 as for05count, 0 as for06count
