-- The example's database: run by H2 on each new connection of the pool, so it only adds what is missing.
-- tokens.token holds the md5 of the token a player sends: alice-token, bob-token, carol-token.
CREATE TABLE IF NOT EXISTS tokens (token VARCHAR(128) PRIMARY KEY, username VARCHAR(64) NOT NULL, ip VARCHAR(64),
    created BIGINT, encoder BOOLEAN DEFAULT FALSE, bitratelimit INT);
MERGE INTO tokens KEY (token) VALUES ('488acc84a004607be44cb07c5c8e8f38', 'alice', NULL, NULL, FALSE, NULL);
MERGE INTO tokens KEY (token) VALUES ('d6509f8f565f46bb49d21c5a5755f82a', 'bob', NULL, NULL, FALSE, NULL);
MERGE INTO tokens KEY (token) VALUES ('60df37f68b93649a10aa27984d0c1985', 'carol', NULL, NULL, TRUE, NULL);
-- who may publish which stream
CREATE TABLE IF NOT EXISTS publishers (username VARCHAR(64), stream VARCHAR(128));
MERGE INTO publishers KEY (username, stream) VALUES ('carol', 'camera1');
-- playing time per session, kept by the monitor
CREATE TABLE IF NOT EXISTS minutes (username VARCHAR(64), session VARCHAR(128), total DOUBLE);
-- every session that ended, with how long it lasted
CREATE TABLE IF NOT EXISTS disconnects (username VARCHAR(64), clientid VARCHAR(64), elapsed DOUBLE);
