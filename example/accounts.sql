-- Przyklad: pracownik z jedna skrzynka POP3 i jedna IMAP na serwerze GreenMail (porty testowe).
INSERT INTO worker (id, name, last_name, email, active) VALUES (2, 'Jan', 'Nowak', 'jan@localhost', -1);
INSERT INTO email_folder (worker_id, name, old_name, status) VALUES
    (2, 'Odebrane', 'Odebrane', 1), (2, 'Wyslane', 'Wyslane', 2), (2, 'Kosz', 'Kosz', 3),
    (2, 'Do wyslania', 'Do wyslania', 4), (2, 'Kopie robocze', 'Kopie robocze', 5);
-- Hasla wpisane jawnie (password_encryption 0) program zapisze zaszyfrowane przy starcie.
INSERT INTO worker_email (id, worker_id, mailchecker_id, login, server, server_port, password, email, protocol,
                          smtp_server, smtp_server_port, smtp_mail)
VALUES (1, 2, 1, 'jan', '127.0.0.1', 3110, 'haslo', 'jan@localhost', 0, '127.0.0.1', 3025, 'jan@localhost'),
       (2, 2, 1, 'anna', '127.0.0.1', 3143, 'haslo', 'anna@localhost', 1, '127.0.0.1', 3025, 'anna@localhost');
