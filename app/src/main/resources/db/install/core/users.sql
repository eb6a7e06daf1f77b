-- The schema's owner and the public user that the pools sign in as; &1 and &2 are their passwords.
CREATE USER ORDS_METADATA IDENTIFIED BY "&1";
CREATE USER ORDS_PUBLIC_USER IDENTIFIED BY "&2";
GRANT CONNECT TO ORDS_PUBLIC_USER;
-- The owner's rows need room; a database without tablespaces refuses this and needs none.
WHENEVER SQLERROR CONTINUE
ALTER USER ORDS_METADATA QUOTA UNLIMITED ON SYSAUX;
