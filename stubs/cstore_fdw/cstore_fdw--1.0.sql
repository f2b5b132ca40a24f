-- Stand-in for cstore_fdw: the wrapper that foreign servers and tables are made on, and a table it owns.
CREATE FOREIGN DATA WRAPPER cstore_fdw;
CREATE TABLE cstore_stripes (relid OID NOT NULL, stripe BIGINT NOT NULL);
