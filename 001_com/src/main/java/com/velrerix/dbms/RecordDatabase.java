package com.velrerix.dbms;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Define las operaciones disponibles de la Base de Datos
 */

public class RecordDatabase {
	public String databaseName;
	protected RecordStore recordStore = null;
	
	//Buffer que contiene la información de un registro leído
	protected byte[] buffer = new byte[6500];
	
	protected int offset = 0; //Desplazamiento del buffer para acceder a los campos
	protected int recordSize = 0; //Tamaño del registro leído
	
	/**
	 * Abre una base de datos específica. Con el parámetro del nombre de la base de datos. 
	 * En caso de que la base de datos no exista, se crea y queda abierta.
	 *<br>
	 * POST: La base de datos indicada queda abierta
	 *
	 * @param newDatabaseName String con el nombre de la base de datos a trabajar
	 */
	// Open a record store with the given name.  If the named record store doesn't exist, create it.
    public void open(String newDatabaseName) throws DatabaseException {
        if ( newDatabaseName == null ) throw new DatabaseException("Database name must be specified");
        //close existing names
        try { if(recordStore != null) recordStore.closeRecordStore(); } catch (Exception e) { } 
        //try opening a Record Store
        try {
            // Passing true creates the store when it does not exist yet.
            recordStore = RecordStore.openRecordStore(newDatabaseName, true);
            databaseName = newDatabaseName;
        } catch (RecordStoreFullException e) { throw new DatabaseException("Not enough Memory Full",1); }
        catch (RecordStoreNotFoundException e) { throw new DatabaseException("Database Not Found"); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't Open"); }
    }
    
	/**
	 * Revisa la existencia de una base de datos específica. Con el parámetro del nombre de la base de datos. 
	 *
	 * @param DatabaseName String con el nombre de la base de datos a verificar su existencia
	 * @returns true si la base de datos existe, false en caso contrario
	 */
    public boolean exists(String DatabaseName) throws DatabaseException {
		if ( DatabaseName == null ) throw new DatabaseException("Database name can't be null");
		
		boolean exists = true;
		try{
			// The probe uses its own store reference, so the open database is left untouched.
			RecordStore probe = RecordStore.openRecordStore(DatabaseName, false);
			probe.closeRecordStore();			
		}catch(RecordStoreNotFoundException e) {
			exists = false;
		}catch (RecordStoreNotOpenException e) {
			// Errors other than "not found" leave the result true.
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		
		return exists;
	}
    
	/**
	 * Cierra la base de datos que se encuentra abierta
	 * <br>
	 * PRE: Alguna base de datos está abierta
	 */
    public void close () throws DatabaseException {
        try{
            if(recordStore != null) recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't close"); }
    }
    
	/**
	 * Elimina una base de datos especificada por su nombre
	 * <br>
	 * PRE: No debe estar en uso o abierta. Se debe indicar el nombre correcto.
	 * @param deleteDatabase String con el nombre de la base de datos a eliminar
	 */
    public void deleteDatabase(String deleteDatabase) throws DatabaseException {
        try {
            RecordStore.deleteRecordStore(deleteDatabase);     
        } catch ( Exception e) { throw new DatabaseException("Can't delete Record Store : " + e); }
    }
    
	/**
	 * Dado el identificar del registro y su formato, carga la información del mismo en el record format
	 * <br>
	 * PRE: Alguna base de datos está abierta
	 * 
	 * @param recordId int con el identificador del registro
	 * @param format RecordFormat contendrá una copia de la información del registro seleccionado, organizada de acuerdo al formato definido
	 */
    public void getRecord(int recordId, RecordFormat format)  throws DatabaseException {
        // Runs a collection before each read because getRecord below allocates a new array for the
        // record.
        System.gc();
        try {
            if(format.fieldCount>format.fields.length) throw new DatabaseException("Record format not valid");
            
            recordSize = recordStore.getRecordSize(recordId);
            // The store returns a new array sized to the record, which replaces the write buffer
            // until writeFields allocates one again.
            buffer = recordStore.getRecord(recordId);
                        
            // Fields are decoded in declaration order; the order must match the order used by
            // writeFields, or bytes are assigned to the wrong fields.
            offset = 0;
            for(int i=0; i<format.fieldCount; i++){
                // A String field is replaced by a new String holding the text read
                if (format.fields[i] instanceof String){
                    StringBuffer sb = new StringBuffer();
                    readString(sb);
                    format.fields[i] = sb.toString();
                    continue;
                }
                // Check if the field is a String or StringBuffer
                if (format.fields[i] instanceof String || format.fields[i] instanceof StringBuffer){
                    // Read a string from the buffer into the field
                    ((StringBuffer)format.fields[i]).delete(0, ((StringBuffer)format.fields[i]).length());
                    readString((StringBuffer)format.fields[i]);
                    continue;
                }
                
                // Check if the field is another type
                if(format.fields[i].getClass().getName().charAt(1) == 'I'){
                    ((int[])format.fields[i])[0] = readInt();
                }else if(format.fields[i].getClass().getName().charAt(1) == 'B'){
                    // Arrays longer than one byte are replaced by a new array of the same length,
                    // so the caller must read the array back from fields rather than keep an old
                    // reference.
                    if(((byte[])format.fields[i]).length>1){
                        int l = ((byte[])format.fields[i]).length;
                        format.fields[i] = new byte[l];
                        System.arraycopy(buffer, offset, ((byte[])format.fields[i]), 0, l);
                        offset = offset + l;
                    }else ((byte[])format.fields[i])[0] = readByte();
                }else if(format.fields[i].getClass().getName().charAt(1) == 'S'){
                    // Every element of a short array is read, two bytes each.
                    if(((short[])format.fields[i]).length>1){
                        int l = ((short[])format.fields[i]).length;
                        for(int j = 0; j<l; j++){
                            ((short[])format.fields[i])[j] = readShort();
                        }
                    }else ((short[])format.fields[i])[0] = readShort();                    
                }else throw new DatabaseException("Data type not supported");
            }
        } catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        catch (InvalidRecordIDException e) { throw new DatabaseException("Record not found"); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't read"); }
    }
    
	/**
	 * Elimina un registro de la base de datos
	 *
	 * @param recordId int con el identificador del registro a eliminar
	 */
    public void deleteRecord(int recordId) throws DatabaseException {
        try { recordStore.deleteRecord(recordId); } 
        catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        catch (InvalidRecordIDException e) { throw new DatabaseException("Record not found"); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't delete"); }
    }
    
	/**
	 * Actualiza la información de un registro existente. Solo disponible el los registros existentes. (Se debe preferir esta opción a la de eliminar y volver a agregar)
	 * <br>
	 * PRE: Se debe haber leido el registro para actualizarlo
	 * 
	 * @param recordId int con el identificador del registro a actualizar
	 * @param format RecordFormat contendrá una copia de la información del registro actualizado, organizado acorde al formato definido, esta funcion actualizará estos datos en la base de datos
	 */
    public void setRecord(int recordId, RecordFormat format) throws DatabaseException {
        // Serialization happens before the store call, so an oversized record fails with "EOR
        // Reached" and the stored record is not touched.
        writeFields(format);
        // Only the first offset bytes are stored, the actual encoded length rather than the
        // 6500-byte capacity.
        try { recordStore.setRecord(recordId, buffer, 0, offset); }
        catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        catch (InvalidRecordIDException e) { throw new DatabaseException("Record not found"); }
        catch (RecordStoreFullException e) { throw new DatabaseException("Not enough memory",1); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't update"); }
        // The buffer is dropped after the write; the next write or read provides a new one.
        buffer = null;
    }
    
	/**
	 * Agrega un registro a la base de datos
	 * <br>
	 * PRE: Una base de datos está abierta
	 * 
	 * @param format RecordFormat contendrá una copia de la información de un registro específico, organizado acorde al formato definido, esta funcion agregará estos datos en la base de datos
	 * @returns int que indica el id del registro agregado, el cual será asignado secuencialmente
	 */
    //add a new record and return the id
    public int addRecord(RecordFormat format) throws DatabaseException {
        if ( recordStore == null ) throw new DatabaseException("Database Not open");
        
        int rid = -1;
        // writeFields leaves offset at the encoded length used as the record size below.
        writeFields(format);
        
        try { rid = recordStore.addRecord(buffer, 0, offset); }
        catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        catch (InvalidRecordIDException e) { throw new DatabaseException("Record not found"); }
        catch (RecordStoreFullException e) { throw new DatabaseException("Not enough memory",1); }
        catch (RecordStoreException e) { throw new DatabaseException("Can't add"); }
        
        buffer = null;
        return rid;
    }
    
	/**
	 * Regresa la cantidad de registros en la base de datos
	 * <br>
	 * PRE: Una base de datos está abierta
	 * 
	 * @returns int que indica la cantidad de registros en la base de datos
	 */
    //gets the number of elements in an open Record Store
    public int getNumRecords() throws DatabaseException {
        int num = 0;
        try { num = recordStore.getNumRecords(); }
        catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        return num;
    }

	/**
	 * Regresa la cantidad de espacio disponible para base de datos
	 * <br>
	 * PRE: Una base de datos está abierta
	 * 
	 * @returns int que indica el espacio disponible para la base de datos
	 */
    public int availableSize() throws DatabaseException {
        int size = 0;
        try { size = recordStore.getSizeAvailable(); }
        catch (RecordStoreNotOpenException e) { throw new DatabaseException("Database Not open"); }
        return size;
    }
    
	/**
	 * Toma los datos de un registro y los organiza de acuerdo al formato en el buffer
	 * 
	 * @param format RecordFormat contendrá una copia de la información de un registro específico, organizado acorde al formato definido, esta funcion agregará estos datos en el buffer
	 */
	//write the fields for the current record to a buffer
    private void writeFields(RecordFormat format) throws DatabaseException {
        // A new zero-filled buffer is allocated for each write, so old record bytes are never
        // stored with a new record.
        buffer = new byte[6500];
        
        offset = 0;
        // Int arrays store only their first element as 4 bytes, and byte arrays are copied whole
        // without a length prefix, so readers must already know each array length.
        for(int i=0; i<format.fieldCount; i++){
            if(format.fields[i] instanceof String || format.fields[i] instanceof StringBuffer) writeString(format.fields[i] instanceof String ? new StringBuffer((String)format.fields[i]) : (StringBuffer)format.fields[i]);
            else if(format.fields[i].getClass().getName().charAt(1) == 'I') writeInt(((int[])format.fields[i])[0]);
            else if(format.fields[i].getClass().getName().charAt(1) == 'B') writeBytes(((byte[])format.fields[i]));
            else if(format.fields[i].getClass().getName().charAt(1) == 'S'){
                int l = 0;
                while(((short[])format.fields[i]).length>l) writeShort(((short[])format.fields[i])[l++]);
            }
            else throw new DatabaseException("Data type not supported");
        }
    }
    
	/**
	 * Función auxiliar, lee un byte a partir del offset en el buffer
	 * 
	 * @returns byte el cual siguió en el buffer
	 */
    private byte readByte() throws DatabaseException {
        // recordSize bounds the reads, not the buffer length, so bytes past the stored record are
        // never decoded.
        if ( offset >= recordSize ) throw new DatabaseException("EOR Reached");
        return buffer[offset++];
    }
	
	/**
	 * Función auxiliar, lee un int a partir del offset en el buffer
	 * 
	 * @returns int el cual siguió en el buffer
	 */
    private int readInt() throws DatabaseException {
        if ( ( offset + 4 ) > recordSize ) throw new DatabaseException("EOR Reached");
        // Big-endian; bytes 0x00 0x00 0x01 0x2C give 300.
        return ( buffer[offset++] & 0xFF ) << 24 |
                ( buffer[offset++] & 0xFF ) << 16 |
                ( buffer[offset++] & 0xFF ) << 8 |
                ( buffer[offset++] & 0xFF );
    }
    
	/**
	 * Función auxiliar, lee un short a partir del offset en el buffer
	 * 
	 * @returns short el cual siguió en el buffer
	 */
    private short readShort() throws DatabaseException{
        if ( ( offset + 2 ) > recordSize ) throw new DatabaseException("EOR Reached");
        // The high byte keeps its sign and the cast to short keeps only 16 bits, so 0xFF 0xFE
        // gives -2.
        return (short) ( buffer[offset++] << 8 |  (buffer[offset++] & 0xFF));
    }
    
	/**
	 * Función auxiliar, lee una cadena de texto (StringBuffer) a partir del offset en el buffer
	 * 
	 * @param str StringBuffer al que se agrega la cadena leída
	 */
    private void readString(StringBuffer str) throws DatabaseException {
        // Text is prefixed with its encoded byte length, not its character count.
        int endpos = this.readShort() + offset;
        if ( endpos > recordSize ) throw new DatabaseException("EOR Reached");
        
        while (offset < endpos) {
            int tmp = buffer[offset] & 0xFF;
            // Decodes the modified UTF-8 written by writeString: the top four bits of the first
            // byte tell how many bytes form one character.
            switch (tmp >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    offset++;
                    str.append((char) tmp);
                    break;
                // Two-byte form: 0xC3 0xA9 gives ((0x03 << 6) | 0x29) = 0xE9.
                case 12:
                case 13:
                    offset += 2;
                    // offset has already moved past the whole character, so it is checked against
                    // endpos before the continuation bytes are read.
                    if (offset > endpos)
                        throw new DatabaseException("UTF Format Exception");
                    
                    byte tmp2 = buffer[offset - 1];
                    if ((tmp2 & 0xC0) != 0x80)
                        throw new DatabaseException("UTF Format Exception");
                    
                    str.append((char) (((tmp & 0x1F) << 6) | (tmp2 & 0x3F)) );
                    break;
                // Three-byte form, giving 16-bit characters; patterns 8 to 11 and 15 cannot start
                // a character and are rejected.
                case 14:
                    offset += 3;
                    if (offset > endpos)
                        throw new DatabaseException("UTF Format Exception");
                    
                    byte tmp2_a = buffer[offset - 2];
                    byte tmp3_a = buffer[offset - 1];
                    if (((tmp2_a & 0xC0) != 0x80) || ((tmp3_a & 0xC0) != 0x80))
                        throw new DatabaseException("UTF Format Exception");
                    
                    str.append((char)(((tmp & 0x0F) << 12) | ((tmp2_a & 0x3F) << 6) | ((tmp3_a & 0x3F) << 0)) );
                    break;
                default:
                    throw new DatabaseException("UTF Format Exception");
            }
        }
    }
    
	/**
	 * Función auxiliar, escribe un arreglo de byte en el buffer a partir del offset
	 * 
	 * @param bytes porción de datos a escribir
	 */
    public void writeBytes(byte[] bytes) throws DatabaseException {
        // Written as offset + length - 1, so an array that ends exactly at the buffer end is still
        // accepted.
        if ( ( offset + bytes.length - 1 ) >= buffer.length ) throw new DatabaseException("EOR Reached");
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        offset+=bytes.length;
    }
   
    
	/**
	 * Función auxiliar, escribe un short en el buffer a partir del offset
	 * 
	 * @param v dato tipo short para ser escrito
	 */
    public void writeShort(short v) throws DatabaseException {
        if ( offset + 2 > buffer.length ) throw new DatabaseException("EOR Reached");
        buffer[offset++] = (byte) ((v >> 8) & 0xFF);
        buffer[offset++] = (byte) (v & 0xFF);
    }
		
	/**
	 * Función auxiliar, escribe un int en el buffer a partir del offset
	 * 
	 * @param v dato tipo int para ser escrito
	 */
   public void writeInt(int v) throws DatabaseException {
        if ( offset + 4 > buffer.length ) throw new DatabaseException("EOR Reached");
        buffer[offset++] = (byte) ((v >> 24) & 0xFF);
        buffer[offset++] = (byte) ((v >> 16) & 0xFF);
        buffer[offset++] = (byte) ((v >> 8) & 0xFF);
        buffer[offset++] = (byte) (v & 0xFF);
    }
		
	/**
	 * Función auxiliar, escribe un StringBuffer en el buffer a partir del offset
	 * 
	 * @param str dato tipo StringBuffer para ser escrito
	 */
    public void writeString(StringBuffer str) throws DatabaseException {
        // Uses the same encoding as DataOutputStream.writeUTF: a 2-byte length followed by
        // modified UTF-8.
        int strlen = str.length();
        int utflen = 0;
        char[] strchr = new char[strlen];
        
        str.getChars(0, strlen, strchr, 0);

        for (int i = 0; i < strlen; i++) {
            int c = strchr[i];
            // Character 0 is outside the one-byte range and takes the two-byte form (0xC0 0x80),
            // so no zero byte appears inside the text.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        
        // The length must fit in the 2-byte prefix.
        if (utflen > 65535)
            throw new DatabaseException("UTF Format Exception");
        
        if ( ( offset + utflen ) >= buffer.length ) throw new DatabaseException("EOR Reached");
        
        // The length is written before the characters, so the first pass above has to compute it
        // exactly.
        buffer[offset++] = (byte) ((utflen >>> 8) & 0xFF);
        buffer[offset++] = (byte) ((utflen >>> 0) & 0xFF);
        
        for (int i = 0; i < strlen; i++) {
            int c = strchr[i];
            if ((c >= 0x0001) && (c <= 0x007F)) {
                buffer[offset++] = (byte) c;
            } else if (c > 0x07FF) {
                buffer[offset++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                buffer[offset++] = (byte) (0x80 | ((c >>  6) & 0x3F));
                buffer[offset++] = (byte) (0x80 | ((c >>  0) & 0x3F));
            } else {
                buffer[offset++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
                buffer[offset++] = (byte) (0x80 | ((c >>  0) & 0x3F));
            }
        }
    }
}
