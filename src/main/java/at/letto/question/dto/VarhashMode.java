package at.letto.question.dto;

/** Art einer Variablen-Tabelle (Teil der Cache-Dateinamen "_" + mode + ".var") */
public enum VarhashMode { vars, cvars, mvars, maxima, vars_txt, cvars_txt, mvars_txt, maxima_txt }
