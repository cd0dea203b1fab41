package com.velrerix.dbms;

/**
 * Define los errores posibles en el manejo de la Base de Datos
 *
 */
public class DatabaseException extends Exception {
    
    /** Código de error; 1 indica que no hay suficiente espacio
     *  disponible para la operación deseada. */
    public int errorCode = 0;
    
    DatabaseException (String msg) {
        super (msg);
    }
    
    /**
     * Code 1 is used by RecordDatabase when the record store reports it is full.
     */
    DatabaseException(String msg, int code){
        super (msg);
        errorCode = code;
    }
}
