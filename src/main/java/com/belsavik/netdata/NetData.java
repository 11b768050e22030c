/*
 * Holds a tree of typed values and converts it to and from a compact byte stream. Each node
 * carries a type code, an id, an int value and an optional data object. Array nodes keep their
 * children in data and their own index within their parent in value, and read and encode both use
 * that index to walk the tree depth-first without recursion or a stack. encode writes a header
 * byte and then each node in turn, and read rebuilds the same shape by creating each child list
 * before descending into it. toString prints the tree by recursion for debugging.
 */
package com.belsavik.netdata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public final class NetData 
implements NetDataHolder
{
    // Types
    private static final int TYPE_ARRAY =   0;
    private static final int TYPE_CHAR =    4;
    private static final int TYPE_BOOLEAN = 1; // stored as single byte
    private static final int TYPE_BYTE =    2; // stored as single byte
    private static final int TYPE_SHORT =   3;
    private static final int TYPE_INT =     5;
    private static final int TYPE_LONG =    6;
    private static final int TYPE_STRING =  7;

    // flag so we know that this is an array of primitives (ie. not a NetData child array)
    private static final int TYPE_PRIMITIVE_ARRAY = 8;
    
    // Primitive array types:
    private static final int TYPE_BOOLEAN_ARRAY =  TYPE_PRIMITIVE_ARRAY | TYPE_BOOLEAN;
    /**
     * Setting bit 8 on a base code gives the matching array code; for example TYPE_INT_ARRAY is
     * 8|5 = 13. read and encode test that bit to choose the primitive-array branch, so base codes
     * must stay below 8.
     */
    private static final int TYPE_BYTE_ARRAY =     TYPE_PRIMITIVE_ARRAY | TYPE_BYTE;
    private static final int TYPE_SHORT_ARRAY =    TYPE_PRIMITIVE_ARRAY | TYPE_SHORT;
    private static final int TYPE_CHAR_ARRAY =     TYPE_PRIMITIVE_ARRAY | TYPE_CHAR;
    private static final int TYPE_INT_ARRAY =      TYPE_PRIMITIVE_ARRAY | TYPE_INT;
    private static final int TYPE_LONG_ARRAY =     TYPE_PRIMITIVE_ARRAY | TYPE_LONG;
    private static final int TYPE_STRING_ARRAY =   TYPE_PRIMITIVE_ARRAY | TYPE_STRING;

    
    
    /**
     * Goes through the stream as one byte; read's in.read() gives -1 at end of stream, which then
     * fails as an unknown type.
     */
    public  int    type; // one byte
    /**
     * encode writes only the low eight bits; read takes one byte, or an unsigned short when the
     * header's id size is 2.
     */
    public  int    id;
    /**
     * Payload for boolean, byte, short, char and int nodes. For primitive arrays it is the element
     * count, which encode writes and uses as its loop bound, so it must match the array length.
     * For array nodes it is the node's index in its parent's children, which both tree walks need
     * to find the next sibling.
     */
    public  int    value;

    public  Object data; /* One of:    /  Type:
                                    NetData[]    Array
                                    Long         long
                                    String       String
                                    primitive[]  primitive array
                                    null         boolean/byte/short/char/int
    */
    
    private NetData parent;

    
    public NetData() {
    }
    
    /**
     * Sets no parent, so a node built here stays a root until ofChildren links it under another
     * node.
     */
    public NetData(int type, int id, int value, Object data) {
        this.type = type;
        this.id   = id;
        this.value = value;
        this.data = data;
    }
    
    /**
     * Builds an array node over the given children and links each child to it. Only array children
     * get value replaced with their index, because leaf children keep their payload there; e.g.
     * children {int 42, array} keep 42 and set the array child's value to 1. The children array is
     * stored as given.
     */
    public static NetData ofChildren(int id, NetData[] children) {
        NetData node = new NetData(TYPE_ARRAY, id, 0, children);
        
        for (int i = children.length-1; i >= 0; --i) {
            if (children[i].type == TYPE_ARRAY) {
                children[i].value = i;
            }
            
            children[i].parent = node;
        }
        
        return node;
    }
    
    /**
     * Uses the array length as value, which encode writes as the element count.
     */
    public static NetData ofIntArray(int id, int[] values) {
        return new NetData(TYPE_INT_ARRAY, id, values.length, values);
    }
    
    /**
     * Parses one tree in the layout encode writes: a header byte, then nodes depth-first until the
     * walk climbs back past the root. Exceptions, checked ones such as EOFException included,
     * leave unchanged through rethrow although no throws clause is declared.
     */
    public static NetData read(final DataInputStream in) {
        NetData root = null;
        
        try {
            final int head = in.readByte();
            // The header packs field widths: bits 0-1 give the child-count size, bits 2-3 the id
            // size, bits 4-6 the array-size width. For encode's 0x25 that gives lengthSize 1,
            // idSize 1 and valueSize 2.
            final int lengthSize = (head & 0x03);
            final int idSize =    (head & 0x0c) >> 2;
            final int valueSize = (head & 0x70) >> 4;
            
            // root keeps the first node for the return value while node moves through the tree.
            NetData node =  root = new NetData();
            NetData child;
            
            // Index of node within its parent's children; it is advanced after each node is
            // finished.
            int pos = 0;
            
            while (node != null) {
                node.type =  in.read();
                        
                // get the "id" value
                node.id =  idSize == 2 ? in.readUnsignedShort() : in.read();
                
                if (node.type == TYPE_BOOLEAN || node.type == TYPE_BYTE) {
                    // readByte sign-extends, so a stored byte 0xFF comes back as -1.
                    node.value =  in.readByte();
                } else if (node.type == TYPE_SHORT) {
                    node.value =  in.readShort();
                } else if (node.type == TYPE_CHAR) {
                    // readChar gives 0 to 65535, so char values are never negative.
                    node.value =  in.readChar();
                } else if (node.type == TYPE_INT) {
                    node.value =  in.readInt();
                } else if (node.type == TYPE_LONG) {
                    node.data =  new Long(in.readLong());
                } else if (node.type == TYPE_STRING) {
                    // readUTF takes a two-byte length and then modified UTF-8, matching encode's
                    // writeUTF.
                    node.data =  in.readUTF();
                } else if ((node.type & TYPE_PRIMITIVE_ARRAY) != 0) {
                    // Read the value depending on the number of bytes
                    node.value = valueSize == 3 ? in.read() << 16 | in.readUnsignedShort() :
                                 valueSize == 2 ? in.readUnsignedShort() : in.read();
                    
                    if (node.type == TYPE_BOOLEAN_ARRAY) {
                        // we have an array of booleans
                        final DataInputStream bits = new DataInputStream(new ByteArrayInputStream(readBytes(in, (node.value + 7) / 8)));
                        final boolean[] b = new boolean[node.value];
                        int x = 0;
                        
                        // As encode writes them: the highest group of eight comes first, and
                        // element i is at bit (i & 7). The first pass fetches a byte, and so does
                        // each i with (i & 7) == 7, where the next group of eight starts.
                        for (int i = b.length-1; i >= 0; --i) {
                            // For 10 elements, i = 9 fetches the first byte, which holds elements
                            // 9 and 8 in bits 1 and 0, and i = 7 fetches the second byte for
                            // elements 7 down to 0.
                            if (i == b.length-1 || (i & 0x07) == 0x07) {
                                // We need to read the next byte
                                x = bits.readUnsignedByte();
                            }
                            
                            b[i] = ((x >>> (i & 0x07)) & 0x01) == 0x01;
                        }
                        
                        node.data =  b;
                    } else if (node.type == TYPE_BYTE_ARRAY) {
                        // we have an array of byte
                        final byte[] b = readBytes(in, node.value);
        
                        node.data =  b;
                    } else if (node.type == TYPE_SHORT_ARRAY) {
                        // we have an array of shorts
                        final DataInputStream items = new DataInputStream(new ByteArrayInputStream(readBytes(in, node.value * 2)));
                        final short[] s = new short[node.value];
                        
                        for (int i = 0; i < node.value; ++i) {
                            s[i] =  items.readShort();
                        }
                        
                        node.data =  s;
                    } else if (node.type == TYPE_CHAR_ARRAY) {
                        // we have an array of chars
                        final DataInputStream items = new DataInputStream(new ByteArrayInputStream(readBytes(in, node.value * 2)));
                        final char[] c = new char[node.value];
                        
                        for (int i = 0; i < node.value; ++i) {
                            c[i] =  items.readChar();
                        }
                        
                        node.data =  c;
                    } else if (node.type == TYPE_INT_ARRAY) {
                        // we have an array of ints
                        final DataInputStream items = new DataInputStream(new ByteArrayInputStream(readBytes(in, node.value * 4)));
                        final int[] i = new int[node.value];
                        
                        for (int x = 0; x < node.value; ++x) {
                            i[x] =  items.readInt();
                        }
                        
                        node.data =  i;
                    } else if (node.type == TYPE_LONG_ARRAY) {
                        // we have an array of longs
                        final DataInputStream items = new DataInputStream(new ByteArrayInputStream(readBytes(in, node.value * 8)));
                        final long[] l = new long[node.value];
                        
                        for (int i = 0; i < node.value; ++i) {
                            l[i] =  items.readLong();
                        }
                        
                        node.data =  l;
                    } else if (node.type == TYPE_STRING_ARRAY) {
                        // we have an array of Strings
                        final ArrayList<String> strings = new ArrayList<String>(Math.min(node.value, 1024));
                        
                        for (int i = 0; i < node.value; ++i) {
                            strings.add(in.readUTF());
                        }
                        final String[] s = strings.toArray(new String[strings.size()]);
                        
                        node.data =  s;
                    } else {
                        // This checked Exception is caught below and rethrown as is; codes with
                        // bit 8 set that match no array type, such as 8 itself, end here.
                        throw new Exception("Unknown array type: " + node.type);
                    }
                } else if (node.type == TYPE_ARRAY) {
                    // Any lengthSize other than 1 means the count is an unsigned short.
                    int childCount = lengthSize == 1 ? in.read() : in.readUnsignedShort();
                    
                    // Every child is created before any is read, with value set to its index and
                    // parent linked, so the climb below can find siblings. Leaf children replace
                    // value with their payload when read; array children keep the index.
                    node.data = new NetData[childCount]; // prime the child nodes
                    
                    while (--childCount >= 0) {
                        child = ((NetData[])node.data)[childCount] = new NetData();
                        child.value = childCount;
                        child.parent = node;
                    }
                    
                    // A non-empty list is entered at its first child with pos 0. An empty one
                    // takes its own index as pos and then moves on like a leaf.
                    if (((NetData[])node.data).length > 0) {
                        pos = 0;
                        node = ((NetData[])node.data)[0];
                        continue;
                    } else {
                        // Node has an empty array of children
                        pos = node.value;
                    }
                } else {
                    throw new IOException("Unknown type: " + node.type);
                }
                
                // Step to the next sibling; after the last of 3 children pos becomes 3, so the
                // loop below climbs.
                ++pos;
                
                // Climb while the current level is used up; a parent's value is its own index, so
                // parent.value+1 is the parent's next sibling. Several levels can close in one
                // pass.
                while (node.parent != null && pos >= ((NetData[])node.parent.data).length) {
                    pos = node.parent.value+1; // next index in children
                    node = node.parent;
                }
                
                // A node with no parent is the root, so the whole tree is done and the walk stops.
                if (node.parent == null) {
                    node = null;
                } else {
                    // The climb left pos below the parent's child count, so this picks an existing
                    // sibling.
                    node = ((NetData[])node.parent.data)[pos];
                }
            }
        } catch (final Throwable t) {
            // Propagate the original exception unchanged
            throw rethrow(t);
        }
        
        // Reached only when the whole tree was read.
        return root;
    }
    
    /**
     * Casts data without checking; a scalar leaf gives null and other leaves throw
     * ClassCastException.
     */
    public final NetData[] getChildren() {
        return (NetData[])this.data;
    }
    
    /**
     * Writes the tree below this node in the order read expects, under the fixed header 0x25, so
     * ids and child counts go out as one byte and array sizes as two. The walk mirrors read's and
     * depends on each array node's value holding its index in its parent, as ofChildren and read
     * set it. It ends when it climbs to a node with no parent.
     */
    public final byte[] encode() throws IOException{
        NetData node = this;
        
        final ByteArrayOutputStream buff = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buff);
        
        int pos = 0;
        
        out.write(0x25); // Header: 1-byte child counts and ids, 2-byte array sizes
        
        while (node != null) {
            // Output header
            if (node != null) {
                out.write(node.type);
                // Only the low eight bits are written, matching the one-byte id size the header
                // declares.
                out.write(node.id);
                
                if (node.type == TYPE_BOOLEAN || node.type == TYPE_BYTE) {
                    // out.write keeps the low eight bits, which read sign-extends back.
                    out.write(node.value);
                } else if (node.type == TYPE_SHORT) {
                    out.writeShort(node.value);
                } else if (node.type == TYPE_CHAR) {
                    out.writeChar(node.value);
                } else if (node.type == TYPE_INT) {
                    out.writeInt(node.value);
                } else if (node.type == TYPE_LONG) {
                    out.writeLong(((Long)node.data).longValue());
                } else if (node.type == TYPE_STRING) {
                    out.writeUTF((String)node.data);
                } else if ((node.type & TYPE_PRIMITIVE_ARRAY) != 0) { // it's an array of something
                    if (node.type == TYPE_BOOLEAN_ARRAY) {
                        final boolean[] data = (boolean[])node.data; 
                        int x = 0;
                        
                        // Write size value:
                        out.writeShort(node.value);
                        
                        // Elements are packed from the highest index down. Each step shifts x left
                        // and adds one element, and a byte is written when i reaches a multiple of
                        // 8, so element i lands at bit (i & 7). For 10 elements the first byte
                        // holds elements 9 and 8 in bits 1 and 0, and the second holds 7 to 0.
                        // write drops the older bits left above bit 7.
                        for (int i = data.length-1; i >= 0; --i) {
                            x <<= 1;
                            if (data[i]) {
                                x |= 0x01;
                            }
                            
                            if ((i & 0x07) == 0) {
                                out.write(x);
                            }
                        }
                    } else if (node.type == TYPE_BYTE_ARRAY) {
                        final byte[] b = (byte[])node.data;
                        
                        // Write size value
                        out.writeShort(node.value);

                        // The whole array is written while the size written is value, so the two
                        // must agree or read loses its place in the stream.
                        out.write(b);
                    } else if (node.type == TYPE_CHAR_ARRAY) {
                        final char[] c = (char[])node.data;
                        
                        // Write size value
                        out.writeShort(node.value);

                        for (int i = 0; i < node.value; ++i) {
                            out.writeChar(c[i]);
                        }
                    } else if (node.type == TYPE_SHORT_ARRAY) {   
                        final short[] s = (short[])node.data;
                        
                        // Write size
                        out.writeShort(node.value);
                    
                        for (int i = 0; i < node.value; ++i) {
                            out.writeShort(s[i]);
                        }
                    } else if (node.type == TYPE_INT_ARRAY) {   
                        final int[] s = (int[])node.data;
                        
                        // Write size
                        out.writeShort(node.value);
                    
                        for (int i = 0; i < node.value; ++i) {
                            out.writeInt(s[i]);
                        }
                    } else if (node.type == TYPE_LONG_ARRAY) {
                        final long[] s = (long[])node.data;
                        
                        // Write size
                        out.writeShort(node.value);
                    
                        for (int i = 0; i < node.value; ++i) {
                            out.writeLong(s[i]);
                        }
                    } else if (node.type == TYPE_STRING_ARRAY) {
                        final String[] s = (String[])node.data;
                        
                        // Write size
                        out.writeShort(node.value);
                    
                        for (int i = 0; i < node.value; ++i) {
                            out.writeUTF(s[i]);
                        }
                    } else {
                        throw new IOException("Uknown array type: " + node.type);
                    }
                } else if (node.type == TYPE_ARRAY) {
                    // write the child count:
                    out.write(((NetData[])node.data).length);
                    
                    // The count goes out as one byte, as the header declares, so counts up to 255
                    // read back the same. A non-empty node descends to its first child with pos 0,
                    // and an empty one falls through to the sibling step like a leaf.
                    if (((NetData[])node.data).length > 0) {
                        pos = 0;
                        node = ((NetData[])node.data)[pos];
                        continue;
                    }
                } else {
                    throw new IOException("Uknown type: " + node.type);
                }                
            }
   
            // This is the same sibling step and climb as in read: pos is node's index in its
            // parent, and a parent's value gives the index to resume after it.
            ++pos;
            
            while (node.parent != null && pos >= ((NetData[])node.parent.data).length) {
                pos = node.parent.value+1; // next index in children
                node = node.parent;
            }
            
            if (node.parent == null) {
                node = null;
            } else {
                node = ((NetData[])node.parent.data)[pos];
            }
        }
                
        return buff.toByteArray();
    }
    
    @Override
    public final String toString() {
        // The output starts with a newline, since appendNode puts one before every node.
        final StringBuffer buff = new StringBuffer();
        appendNode(buff, this, 0);
        return buff.toString();
    }
    
    /**
     * Appends one line per node, indented by depth+1 pairs of dots, and recurses into array
     * children with depth+1. Deep trees therefore use call stack in proportion to their depth.
     */
    private static void appendNode(StringBuffer buff, NetData node, int depth) {
        if (node == null) {
            buff.append('\n');
            for (int i = 0; i <= depth; ++i) {
                buff.append("..");
            }
            
            buff.append("<null node>");
            return;
        }
        
        buff.append('\n');
        for (int i = 0; i <= depth; ++i) {
            buff.append("..");
        }
        
        buff.append("type: ");
        buff.append(node.type);
        buff.append("; id: ");
        buff.append(node.id);
        
        switch (node.type) {
            case TYPE_BOOLEAN:
                buff.append("; value = ");
                // Shows true only for value 1; any other byte shows false.
                buff.append(node.value == 1);
                break;
            case TYPE_BYTE:
            case TYPE_SHORT:
            case TYPE_INT:
                buff.append("; value = ");
                buff.append(node.value);
                break;
            case TYPE_CHAR:
                buff.append("; value = ");
                buff.append((char)node.value);
                break;
            case TYPE_LONG:
                buff.append("; value = ");
                buff.append((Long)node.data);
                break;
            case TYPE_STRING:
                buff.append("; value = ");
                buff.append((String)node.data);
                break;
            case TYPE_ARRAY:
                final Object data;
                
                // An array node must hold a NetData[]; null or a single NetData throws
                // RuntimeException instead of printing.
                if ((data = node.data) == null) {
                    throw new RuntimeException("No child array initialised for this node! (Node depth="+depth+"; id="+node.id+")");
                } else if (data instanceof NetData) {
                    final NetData dataNode = (NetData)data;
                    
                    throw new RuntimeException("Caught a NetData: type="+dataNode.type+"; id="+dataNode.id);
                }
                
                // Print out all children
                if (data != null) {
                    final NetData[] children = (NetData[])data;
                    
                    for (int i = 0; i < children.length; ++i) {
                        appendNode(buff, children[i], depth+1);
                    }
                }
                break;
            case TYPE_BOOLEAN_ARRAY:
                final boolean[] boolArray = (boolean[])node.data;
                
                buff.append("; value = ");
                
                // sep starts as '[' and becomes ',' after the first element, giving [a,b,c]; an
                // empty array prints only ']'.
                char sep = '[';
                for (int i = 0; i < boolArray.length; ++i) {
                    buff.append(sep);
                    buff.append(boolArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_BYTE_ARRAY:
                final byte[] byteArray = (byte[])node.data;
                
                buff.append("; value = ");
                
                // sep is declared in the boolean-array case, but the switch body is one scope, so
                // each later case assigns it before use.
                sep = '[';
                for (int i = 0; i < byteArray.length; ++i) {
                    buff.append(sep);
                    buff.append(byteArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_SHORT_ARRAY:
                final short[] shortArray = (short[])node.data;
                
                buff.append("; value = ");
                
                sep = '[';
                for (int i = 0; i < shortArray.length; ++i) {
                    buff.append(sep);
                    buff.append(shortArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_CHAR_ARRAY:
                final char[] charArray = (char[])node.data;
                
                buff.append("; value = ");
                
                sep = '[';
                for (int i = 0; i < charArray.length; ++i) {
                    buff.append(sep);
                    buff.append(charArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_INT_ARRAY:
                final int[] intArray = (int[])node.data;
                
                buff.append("; value = ");
                
                sep = '[';
                for (int i = 0; i < intArray.length; ++i) {
                    buff.append(sep);
                    buff.append(intArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_LONG_ARRAY:
                final long[] longArray = (long[])node.data;
                
                buff.append("; value = ");
                
                sep = '[';
                for (int i = 0; i < longArray.length; ++i) {
                    buff.append(sep);
                    buff.append(longArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            case TYPE_STRING_ARRAY:
                final String[] stringArray = (String[])node.data;
                
                buff.append("; value = ");
                
                sep = '[';
                for (int i = 0; i < stringArray.length; ++i) {
                    buff.append(sep);
                    buff.append(stringArray[i]);
                    sep = ',';
                }
                
                buff.append(']');
                break;
            default:
                // Unknown codes are printed rather than thrown, so toString still works on a tree
                // with a bad type.
                buff.append("; ILLEGAL TYPE: " + node.type);
                break;
        }
    }

	/**
	 * A node is its own holder.
	 */
	public final NetData getNetData() {
		return this;
	}

    /**
     * Reads exactly length bytes, looping because read may return fewer than asked, and throws
     * EOFException if the stream ends first. The chunk and the starting buffer are capped at 8192
     * bytes, so a large declared length takes memory only as bytes arrive. A length of 0 returns
     * an empty array.
     */
    private static byte[] readBytes(final DataInputStream in, final int length) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        final byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        
        while (remaining > 0) {
            final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        
        return out.toByteArray();
    }

    /**
     * Throws thrown as is. T is inferred as RuntimeException at the call site and the cast is
     * unchecked, so a checked exception leaves without wrapping or a throws clause. The return
     * type only lets callers write throw rethrow(t); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
