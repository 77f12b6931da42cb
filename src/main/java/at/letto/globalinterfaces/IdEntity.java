package at.letto.globalinterfaces;

/** Objekt mit einer ganzzahligen Id */
public interface IdEntity {
    int getId();
}
