-- The passwords of the public user and the schema owner: &1 and &2.
ALTER USER ORDS_PUBLIC_USER IDENTIFIED BY "&1";
ALTER USER ORDS_METADATA IDENTIFIED BY "&2";
