-- The town database: the SQLite file "db" in a town folder, read by ru.pellatec.impl.database.
-- Coordinates are absolute EPSG:3395 metres. town.offset_x and offset_y are the WorldOffset that
-- map coordinates are taken against.
-- Localized texts sit in the *_i18n tables, one row per locale of locale_supported_locales
-- ("ru-RU", "en-US"). The FTS tables are named in res/raw/fts.json: the plain names hold ru-RU
-- texts, the names ending in _en hold en-US texts.
-- Statements end with a semicolon at the end of a line, comments hold none.

CREATE TABLE db_version (version INTEGER NOT NULL);

CREATE TABLE town (
    id INTEGER PRIMARY KEY,
    country_phone_code TEXT,
    offset_x INTEGER NOT NULL,
    offset_y INTEGER NOT NULL,
    floors_shown INTEGER NOT NULL DEFAULT 0
);

-- keys: protocol, domain (the photo web service address)
CREATE TABLE config (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE locale_supported_locales (locale TEXT NOT NULL);

-- dtype: Building, Street, RouteStation. x, y: the object's point.
CREATE TABLE geoobject (id INTEGER PRIMARY KEY, dtype TEXT NOT NULL, x REAL, y REAL);

CREATE TABLE geoobject_geometry (
    geoobject_id INTEGER NOT NULL,
    geometry_id INTEGER NOT NULL,
    PRIMARY KEY (geoobject_id, geometry_id)
);

-- Geometries by primitive (DBInfo), geometry in DBGeometryBlobParser's layout.
CREATE TABLE primitive_point (id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, geometry BLOB NOT NULL);
CREATE TABLE primitive_line (id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, geometry BLOB NOT NULL);
CREATE TABLE primitive_polygon (id INTEGER PRIMARY KEY, layer_id INTEGER NOT NULL, geometry BLOB NOT NULL);

-- building_id: a Building geoobject. abstract_organization_id: the brand, shared by branches.
-- An advertiser has a banner file name and a colour above 0.
CREATE TABLE organization (
    id INTEGER PRIMARY KEY,
    building_id INTEGER NOT NULL,
    abstract_organization_id INTEGER,
    banner TEXT,
    color INTEGER
);

CREATE TABLE organization_i18n (
    organization_id INTEGER NOT NULL,
    locale TEXT NOT NULL,
    name TEXT NOT NULL,
    address TEXT NOT NULL,
    comment TEXT NOT NULL,
    PRIMARY KEY (organization_id, locale)
);

-- dtype: one of ContactToolkit's (phoneContact, PSTNPhoneContact, MobilePhoneContact,
-- FaxContact, WebPageContact, EmailContact, IMContact, ICQContact, JabberContact,
-- IPPhoneContact, SkypeContact). Phone values are digits, phone_code is the area code.
CREATE TABLE contact (
    id INTEGER PRIMARY KEY,
    organization_id INTEGER NOT NULL,
    dtype TEXT NOT NULL,
    value TEXT NOT NULL,
    phone_code TEXT,
    comment TEXT
);
CREATE INDEX contact_organization ON contact (organization_id);

-- The rubric tree: a root tag has no parent.
CREATE TABLE tag (id INTEGER PRIMARY KEY, parent_id INTEGER);

CREATE TABLE tag_i18n (
    tag_id INTEGER NOT NULL,
    locale TEXT NOT NULL,
    name TEXT NOT NULL,
    PRIMARY KEY (tag_id, locale)
);

CREATE TABLE organization_tag (
    tag_id INTEGER NOT NULL,
    organization_id INTEGER NOT NULL,
    PRIMARY KEY (tag_id, organization_id)
);

-- day: TimeToolKit.dayIndexInRussianFormat() (Monday first). Minutes from midnight, an
-- organization is open from open_minute up to, not including, close_minute. Hours past midnight
-- go in a row of the next day.
CREATE TABLE opening_hours (
    organization_id INTEGER NOT NULL,
    day INTEGER NOT NULL,
    open_minute INTEGER NOT NULL,
    close_minute INTEGER NOT NULL
);
CREATE INDEX opening_hours_organization ON opening_hours (organization_id);

-- key: bus, bustaxi, tram or trolley
CREATE TABLE transport_type (id INTEGER PRIMARY KEY, key TEXT NOT NULL);

-- name: the route number, such as 12A
CREATE TABLE route (id INTEGER PRIMARY KEY, transport_type_id INTEGER NOT NULL, name TEXT NOT NULL);

-- the names of the public transport stops
CREATE TABLE station_place_i18n (
    station_place_id INTEGER NOT NULL,
    locale TEXT NOT NULL,
    name TEXT NOT NULL,
    PRIMARY KEY (station_place_id, locale)
);

-- Full text search, docid: the organization id, the tag id, the Street geoobject id, the
-- Building geoobject id of the address.
CREATE VIRTUAL TABLE fts_organization USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_tag USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_street USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_address USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_organization_en USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_tag_en USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_street_en USING fts4 (name, tokenize=unicode61);
CREATE VIRTUAL TABLE fts_address_en USING fts4 (name, tokenize=unicode61);
