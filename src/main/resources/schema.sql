-- Database schema of the equipment register at schema version 1.5, with the rows the program
-- needs from its first start. Load it into an empty UTF8 database:
--   psql -d ewplus -f src/main/resources/schema.sql
SET client_encoding = 'UTF8';

CREATE TABLE ustawienia (
	id integer PRIMARY KEY,
	nazwa text,
	wartosc text,
	typ text
);
INSERT INTO ustawienia VALUES (0, 'Wersja bazy danych', '1.5', 'Text');
INSERT INTO ustawienia VALUES (1, 'Liczba dni żółtego pola', '7', 'Integer');
INSERT INTO ustawienia VALUES (2, 'Symbole dostępne przez Ctrl-K', '°±÷μηΔσλ≤α≥∞πΩ', 'Text');
INSERT INTO ustawienia VALUES (3, 'Tryb daty następnego badania (AUTO, END, MANU)', 'AUTO', 'Text');

-- Dictionaries: entries are hidden (active = false), never deleted.
CREATE TABLE status (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE taknie (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE wynikbadania (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE lokalizacja (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE pracownik (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE producent (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE dostawca (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE jednostka (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE rodzajkontroli (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE instytucjabadajaca (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true);
CREATE TABLE grupawyposazenia (id bigserial PRIMARY KEY, name text, sortorder bigint, active boolean NOT NULL DEFAULT true,
	instrukcjasprawdzenia text, wzorce text);

INSERT INTO status (id, name, sortorder) VALUES (0, 'Nie podlega kontroli', 0), (1, 'Do kontroli', 1),
	(2, 'Spełnia wymagania', 2), (3, 'Nie spełnia wymagań', 3), (4, 'Złomowany', 4);
INSERT INTO taknie (id, name, sortorder) VALUES (1, 'Tak', 1), (2, 'Nie', 2);
INSERT INTO wynikbadania (id, name, sortorder) VALUES (1, 'Brak', 1), (2, 'Spełnia wymagania', 2),
	(3, 'Nie spełnia wymagań', 3);
INSERT INTO lokalizacja (id, name, sortorder) VALUES (1, 'Brak', 0);
-- id 0 is "not set": a new element and an empty import cell hold 0 in these columns.
INSERT INTO grupawyposazenia (id, name, sortorder) VALUES (0, 'Brak', 0);
INSERT INTO producent (id, name, sortorder) VALUES (0, 'Brak', 0);
INSERT INTO dostawca (id, name, sortorder) VALUES (0, 'Brak', 0);
INSERT INTO jednostka (id, name, sortorder) VALUES (0, 'Brak', 0);
INSERT INTO rodzajkontroli (id, name, sortorder) VALUES (0, 'Brak', 0);
SELECT setval('status_id_seq', 4), setval('taknie_id_seq', 2), setval('wynikbadania_id_seq', 3),
	setval('lokalizacja_id_seq', 1);

CREATE TABLE uzytkownik (
	id bigserial PRIMARY KEY,
	name text NOT NULL UNIQUE,
	pass text,
	description text,
	role text NOT NULL DEFAULT '',
	guivalues text,
	leftcolumnvalues text,
	active boolean NOT NULL DEFAULT true
);
INSERT INTO uzytkownik (name, pass, description, role) VALUES ('admin', 'admin', 'Administrator', 'OTLA');

-- The int columns point at dictionaries without foreign keys: 0 means "not set" and, in
-- wypozyczajacy, "not lent".
CREATE TABLE element (
	id bigserial PRIMARY KEY,
	nrewidencyjny text,
	nazwa text,
	symbol text,
	nrfabryczny text,
	nexttest date,
	grupawyposazenia integer NOT NULL DEFAULT 0,
	producent integer NOT NULL DEFAULT 0,
	dostawca integer NOT NULL DEFAULT 0,
	status integer NOT NULL DEFAULT 0,
	lokalizacja integer NOT NULL DEFAULT 1,
	informacje text,
	zakrespomiarowy text,
	dzialkaelementarna text,
	jednostka integer NOT NULL DEFAULT 0,
	datawlaczenia date,
	podlegakontroli integer NOT NULL DEFAULT 2,
	lasttest date,
	czasokreskontroli integer,
	rodzajkontroli integer NOT NULL DEFAULT 0,
	wypozyczajacy integer NOT NULL DEFAULT 0,
	nexttestmode text
);

CREATE TABLE badanie (
	id bigserial PRIMARY KEY,
	elementid bigint,
	databadania timestamp,
	instytucjabadajaca text,
	nrswiadectwa text,
	uwagi text,
	updatedate timestamp,
	updateperson text,
	wynikbadania_id bigint REFERENCES wynikbadania (id),
	badajacy text,
	swiadectwobadania text,
	typbadania integer NOT NULL DEFAULT 0,
	ocena text,
	instrukcjasprawdzenia text,
	warunkisrodowiskowe text,
	wzorce text
);

CREATE TABLE kartabadan (
	id bigserial PRIMARY KEY,
	badanie_id bigint NOT NULL REFERENCES badanie (id),
	badanacecha text,
	wartoscodniesienia text,
	mpemin text,
	mpemax text,
	bladwskazania text,
	kolejnosc integer NOT NULL DEFAULT 0
);

CREATE TABLE szablonkartybadan (
	id bigserial PRIMARY KEY,
	grupawyposazenia_id bigint,
	badanacecha text,
	wartoscodniesienia text,
	mpemin text,
	mpemax text
);

CREATE TABLE wypozyczenie (
	id bigserial PRIMARY KEY,
	elementid bigint,
	datawypozyczenia timestamp,
	wydzial_id bigint REFERENCES lokalizacja (id),
	pracownik_id bigint REFERENCES pracownik (id),
	datazdania timestamp,
	dokontroli_id bigint REFERENCES taknie (id),
	uwagi text,
	updatedate timestamp,
	updateperson text
);

-- Text snapshots of wypozyczenie rows; operacja is I, U or D.
CREATE TABLE wypozyczenie_hist (
	technicalid bigserial PRIMARY KEY,
	id bigint,
	elementid bigint,
	datawypozyczenia text,
	wydzial text,
	pracownik text,
	datazdania text,
	dokontroli text,
	uwagi text,
	updatedate text,
	updateperson text,
	operacja text
);

CREATE TABLE naprawa (
	id bigserial PRIMARY KEY,
	elementid bigint,
	datawylaczenia timestamp,
	datawlaczenia timestamp,
	opisusterki text,
	updatedate timestamp,
	updateperson text
);

CREATE TABLE pliki (
	id bigserial PRIMARY KEY,
	elementid bigint,
	datadodania timestamp,
	nazwapliku text,
	opis text,
	updatedate timestamp,
	updateperson text
);

CREATE TABLE zlomowanie (
	id bigserial PRIMARY KEY,
	elementid bigint,
	datazlomowania timestamp,
	powod text,
	updatedate timestamp,
	updateperson text
);
