-- The table CollectionViews reads its view names from (its default SQL), for a
-- database on this machine, e.g. H2:
--   jdbc:h2:./views;INIT=RUNSCRIPT FROM 'classpath:com/caltarix/cascade/jdbc/collection_views.sql'
CREATE SCHEMA IF NOT EXISTS nview;
CREATE TABLE IF NOT EXISTS nview.collection_views (
  view_name VARCHAR(100) NOT NULL,
  view_type VARCHAR(20) NOT NULL,
  collection_name VARCHAR(100)
);
