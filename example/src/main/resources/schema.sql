CREATE TABLE IF NOT EXISTS dept (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    code VARCHAR(32),
    status INT DEFAULT 1,
    tid BIGINT DEFAULT 0,
    order_no INT,
    create_by VARCHAR(64),
    update_by VARCHAR(64),
    leader_id BIGINT,
    member_ids VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS dept_archive LIKE dept;
CREATE TABLE IF NOT EXISTS staff (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dept_id BIGINT,
    name VARCHAR(64),
    phone VARCHAR(32),
    age INT,
    perms VARCHAR(255),
    status INT DEFAULT 1,
    tid BIGINT DEFAULT 0,
    dept_ids VARCHAR(255),
    tags VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS memo (
    id VARCHAR(32) PRIMARY KEY,
    content TEXT,
    status VARCHAR(16) DEFAULT 'NORMAL',
    tid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS visit (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    staff_id BIGINT,
    tid BIGINT DEFAULT 0
);
