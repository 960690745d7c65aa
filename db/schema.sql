-- The whole database of the program; bin/setup-db runs it on a new database.
CREATE EXTENSION IF NOT EXISTS postgis;

CREATE TABLE autoincr (name text PRIMARY KEY, val int NOT NULL);

CREATE TABLE auditinfo (id int PRIMARY KEY, time bigint NOT NULL, username text, operation text);

-- password: hex SHA-256 of the password; role: a Constants.ROLE name
CREATE TABLE users (username text PRIMARY KEY, password text NOT NULL, role text NOT NULL);
