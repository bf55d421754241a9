-- Stand-in: Schema eines Mandanten für den Ersatz des EDP-Client-Pakets (siehe README) und ein
-- kleiner Beispielmandant. Ein Datensatz ist eine Zeile in satz; seine Felder stehen in feld,
-- die Kopffelder in Zeile 0, die Tabellenzeilen ab 1.
CREATE TABLE satz(id INT AUTO_INCREMENT PRIMARY KEY, tabelle VARCHAR(10) NOT NULL, modus VARCHAR(10) NOT NULL);
CREATE TABLE feld(satz INT NOT NULL REFERENCES satz(id), zeile INT NOT NULL, name VARCHAR(64) NOT NULL,
    wert VARCHAR(1000), PRIMARY KEY(satz, zeile, name));

-- Satz 1: der aktive Ausgabekanal FDFGEN (88:6); Sätze 2 und 3: das aktive Layout-Paar 2008 (88:3).
INSERT INTO satz(tabelle, modus) VALUES('88', '6'), ('88', '3'), ('88', '3');
INSERT INTO feld VALUES
    (1, 0, 'such', 'FDFGEN'), (1, 0, 'name', 'FDF-Generator'), (1, 0, 'aktiv', '1'),
    (2, 0, 'such', 'DFVUSTVA08.PDF'), (2, 0, 'name', 'DFV/UStSV 2008 PDF'), (2, 0, 'kanal', '1'),
    (2, 0, 'datagenfop', 'de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorDFVUStVa2008.java'),
    (2, 0, 'layname', 'fdf/dfvustva2008.pdf'), (2, 0, 'laytyp', '(105)'), (2, 0, 'infosys', 'DFVUSTVA'), (2, 0, 'aktiv', '1'),
    (3, 0, 'such', 'USTVA08.PDF'), (3, 0, 'name', 'UStVa 2008 PDF-Formular'), (3, 0, 'kanal', '1'),
    (3, 0, 'datagenfop', 'de/dalrivex/erp/report/print/fdf/ustva/DataGeneratorUStVa2008.java'),
    (3, 0, 'layname', 'fdf/ustva2008.pdf'), (3, 0, 'laytyp', '(102)'), (3, 0, 'aktiv', '1'),
    (3, 1, 'inmaske', 'mask.161');
