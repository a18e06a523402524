package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <b>
 * A tool for organizing game resources using an INI style file. The file is split into sections,
 * and each section is kept as the array of its non-empty lines.
 * </b><br>
 * For example:
 * <pre>
 * 				 [SECTION_NAME1]						<--a section name
 * 				 key1=value1							<--a line in the above section
 * 				 key2=value2							<--a line in the above section
 * 				 ...
 * 
 * 				 [SECTION_NAME2]
 * 				 key1=value1							<--a line in the above section
 * 				 key2=value2
 * 				 ...
 * </pre>
 */
public final class IniResource {
	public IniResource() {
		m_section_keys = new Hashtable();
		m_strbuf = new StringBuffer();
	}
    
	/**
	 * Constructs an instance of the resource tool, and load sections immediately.
	 * 
	 * @param resFile the ini style file
	 * @throws IOException thrown when error occured in reading the resource
	 */
	public IniResource(String resFile) throws IOException {
		this();
		load(resFile);
	}
    
    public final void load(String resFile) throws IOException {
		int idx1 = 0;
		int idx2 = 0;
		int cur_idx = 0;
        
		String line = null;
		String section_name = null;
		Vector vec = new Vector();
    
		String resStr = readText(resFile);
        
		while (true) {
			idx2 = resStr.indexOf("\n", idx1);
            
			// lines are expected to end with "\r\n"
			line = resStr.substring(idx1, (idx2==-1)? resStr.length() : idx2-1);
			if ((idx2 == -1) && (section_name != null) && (line != null) && (line.trim().length() > 0)) {
				vec.addElement(line);
			}
            
			// check string with a section name
			if ((line.startsWith("[") && line.endsWith("]")) || (idx2 == -1)) {
				if ((section_name != null) && (vec.size() > 0)) {
					String []strs = new String[vec.size()];
					vec.copyInto(strs);
					m_section_keys.put(section_name, strs);
					vec = new Vector();          // new instance, not removeAllElements()
				}
                
				if (idx2 == -1) {
					break;
				}
                
				section_name = line.substring(1, line.length()-1);
				vec = new Vector();
			} else {
				if ((section_name != null) && (line != null) && (line.trim().length() > 0)) {
					vec.addElement(line);
				}
			}
            
			// move to the next line
			idx2++;
			cur_idx = idx2;
            
			idx1 = cur_idx;
		}
	}
    
    public Hashtable m_section_keys;
	private StringBuffer m_strbuf;
    
    /**
	 * Helper function for reading a UTF-8 text resource. Everything before the first '[' is dropped.
	 * If the bytes are not valid UTF-8, they are returned undecoded in the platform encoding.
	 */
	final String readText(String resName) throws IOException {
		byte[] buffer = null;
    
		if ((buffer = readBytes(resName)) == null) {
			throw new IOException("resource not found: " + resName);
		}
        
		int countLen = buffer.length;          
		int count = 0, index = 0;
		char []buf = new char[countLen];
    
		while (index < countLen) {
			int c = buffer[index] & 255;
			switch (c>>4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    index++;
					buf[count++] = (char)c;
                    break;
					
				case 12: case 13:
					index += 2;
					if (index > countLen) return new String(buffer, 0, countLen);
                        
					int char2 = buffer[index - 1];
                        
					if ((char2 & 0xC0) != 0x80) return new String(buffer, 0, countLen);
						buf[count++] = (char)(((c & 0x1F) << 6) | ((char2 & 0x3F) << 0));
					break;
					
				case 14:
					index += 3;
					if (index > countLen) return new String(buffer, 0, countLen);
                        
					int char3 = buffer[index - 2];
					int char4 = buffer[index - 1];                        
					if (((char3 & 0xC0) != 0x80) || ((char4 & 0xC0) != 0x80)) return new String(buffer, 0, countLen);
						buf[count++] = (char)(((c & 0x0F) << 12) | ((char3 & 0x3F) << 6) | ((char4 & 0x3F) << 0));
					break;

				default:
					return new String(buffer, 0, countLen);
			}
		}
		int start;
		for (start = 0; start < count && buf[start] != '['; start++) {}
		return new String(buf, start, count - start);
	}
    
    /**
	 * Reads the whole resource into a byte array. Returns null if it is missing or cannot be read.
	 */
	final byte[] readBytes(String resName) {
		InputStream is = null;
		byte[] ret = null;
		ByteArrayOutputStream bout = null;
        
		try {
			is = this.getClass().getResourceAsStream(resName);            
			if (is != null) {
				bout = new ByteArrayOutputStream();
				for (int b = is.read(); b>=0; b = is.read()){
					bout.write(b);
				}
				ret = bout.toByteArray();
			}
		} catch (Exception e) {
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) {};
			try { if (bout != null) bout.close(); } catch (Exception e) {};
		}        
		return ret;
	}
    
    /**
	 * Get a set of lines from the given section name. If the section is not present in the ini
	 * style file, a single line "null: " followed by the section name is returned.
	 * 
	 * @param sectionName lines from the given section name
	 * @return a set of lines in the given section
	 */
	public final String[] getLines(String sectionName) {
		try {
			if (sectionName == null) {
				throw new NullPointerException("key is null");
			}
            
			if (m_section_keys.get(sectionName) == null) {
				return new String[] { "null: " + sectionName };
			}
            
			return (String[])m_section_keys.get(sectionName);
		} catch (Exception e) {
		}
        
		return new String[] { "error: " + sectionName };
	}
}
