-- Stand-in for the old license server's MySQL database: a sample schema and rows for the exporter.
-- Load it as the database root user, e.g. `mariadb -uroot < stubs/license-server-mysql.sql`.
DROP DATABASE IF EXISTS licenseserver;
CREATE DATABASE licenseserver;
CREATE USER IF NOT EXISTS 'lsuser'@'localhost' IDENTIFIED BY 'lspass';
GRANT ALL PRIVILEGES ON licenseserver.* TO 'lsuser'@'localhost';
USE licenseserver;

CREATE TABLE ServerConf (id INT PRIMARY KEY, conf_key VARCHAR(64), conf_value VARCHAR(255), updated DATETIME);
INSERT INTO ServerConf VALUES (1, 'server.name', 'Sample license server', '2013-05-14 09:30:00'),
  (2, 'server.port', '9000', NULL), (3, 'mail.host', NULL, '2013-06-01 12:00:00');

CREATE TABLE User (id INT PRIMARY KEY, login VARCHAR(64), email VARCHAR(128), admin BOOLEAN, created DATETIME);
INSERT INTO User VALUES (1, 'admin', 'admin@example.com', TRUE, '2013-05-14 09:31:00'),
  (2, 'alice', NULL, FALSE, '2013-07-02 16:45:10');

CREATE TABLE License (id BIGINT PRIMARY KEY, owner VARCHAR(128), seats INT, valid_until DATE, license_file BLOB);
INSERT INTO License VALUES (100, 'Example Corp', 25, '2014-12-31', X'504b0304ff00'),
  (101, 'Trial Team', 5, NULL, NULL);

CREATE TABLE LicenseClient (id BIGINT PRIMARY KEY, license_id BIGINT, host_name VARCHAR(128), client_key VARBINARY(32), last_seen DATETIME);
INSERT INTO LicenseClient VALUES (1000, 100, 'build-agent-1', X'0a0b0c0d', '2013-08-20 08:00:00'),
  (1001, 100, 'laptop-alice', NULL, NULL);

CREATE TABLE FallbackConf (id INT PRIMARY KEY, fallback_url VARCHAR(255), enabled BIT(1));
INSERT INTO FallbackConf VALUES (1, 'http://localhost:9001/fallback', b'1'), (2, NULL, b'0');

CREATE TABLE FallbackLicense (id BIGINT PRIMARY KEY, license_id BIGINT, issued DATE, payload BLOB);

CREATE TABLE Heartbeat (id BIGINT PRIMARY KEY, client_id BIGINT, beat_time DATETIME, beat_day DATE);
INSERT INTO Heartbeat VALUES (1, 1000, '2013-08-20 08:05:00', '2013-08-20'),
  (2, 1000, '2013-08-21 08:05:00', NULL);
