--liquibase formatted sql

--changeset welvaren:1
CREATE TABLE LICENSE (
    ID BIGINT AUTO_INCREMENT PRIMARY KEY,
    LICENSE CLOB
);
