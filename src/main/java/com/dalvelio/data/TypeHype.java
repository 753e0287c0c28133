package com.dalvelio.data;

import com.dalvelio.util.Constants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * TypeHype makes Java not so SuperStrict.</p>
 * <p>
 * Some methods might come handy if you need to perform some default instantiation based on the type of the variable.</p>
 */
public class TypeHype {

	/**
	 * Create an instance of an object that can be considered "empty" for the given class
	 * 
	 * @param <T>
	 * @param classs The class that we want to get the type 
	 * @return An empty instance of the specified class, or null for an enum without constants
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getEmpty( java.lang.Class<T> classs ) {
		
		// Primitives, wrappers and String get the sentinel values isEmpty recognizes: MIN_VALUE,
		// NaN, false, char 0 and "".
		if( isPrimitiveOrWrapper( classs ) )
			return (T) primitives.get( classs );
		
		if( classs.isEnum() ) {
			T[] values = classs.getEnumConstants();
			// An enum without constants yields null.
			return ( values.length > 0 ) ? values[0] : null;
		}
		
		// UUID and Timestamp have no no-argument constructor, so each call returns a new random
		// UUID or the current time.
		if( classs.equals( java.util.UUID.class ) )
			return (T) java.util.UUID.randomUUID();
		
		if( classs.equals( java.sql.Timestamp.class ) )
			return (T) new java.sql.Timestamp( System.currentTimeMillis() );

		try {
			// Other classes need an accessible no-argument constructor; any failure is rethrown as
			// RuntimeException.
			return classs.newInstance();
		} catch ( Throwable e ) {
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Determines whether the specified signature object is empty.
	 * 
	 * For doubles and floats, we consider only NaN as empty.
	 * 
	 * @param data The data to be checked for emptiness
	 * @return Whether the data is encoding an empty value. False if not recognized as empty.
	 */
	public static boolean isEmpty( Object data ) {
		
		if( data instanceof Double)
			return Double.doubleToRawLongBits((double) data) == Double.doubleToRawLongBits(Double.NaN); 
		if( data instanceof Float )
			return Float.floatToRawIntBits((float) data) == Float.floatToRawIntBits(Float.NaN);
		
		if( data instanceof Integer )
			return ((int)data) == Integer.MIN_VALUE;
		if( data instanceof Long )
			return ((long)data) == Long.MIN_VALUE;
		if( data instanceof Byte )
			return ((byte)data) == Byte.MIN_VALUE;
		if( data instanceof Short )
			return ((short)data) == Short.MIN_VALUE;
		// False counts as empty, so a Boolean is either empty or true.
		if( data instanceof Boolean )
			return ((boolean)data) == false;
		if( data instanceof Character )
			return ((char)data) == 0;
		if( data instanceof String )
			return ((String)data).isEmpty();
		
		// Null and unrecognized types are never empty.
		return false;
	}
	
	private static final java.util.Map< java.lang.Class<?>, Object > primitives;
	
	/**
	 * String.class also counts, because it is a key in primitives.
	 */
	public static boolean isPrimitiveOrWrapper( java.lang.Class<?> clazz ) {
		
		return primitives.containsKey( clazz );
	}

        public static boolean isPrimitiveOrWrapperInstance( Object object ) {

            return ( null != object ) ? isPrimitiveOrWrapper( object.getClass() ) : false;
	}
        
	static {
            // Both the primitive and the wrapper class are keys, so either form looks up the same
            // sentinel.
            primitives = new java.util.concurrent.ConcurrentHashMap( 20 );
            primitives.put( byte.class,         Byte.MIN_VALUE );
            primitives.put( Byte.class,         Byte.MIN_VALUE );
            primitives.put( short.class,        Short.MIN_VALUE );
            primitives.put( Short.class,        Short.MIN_VALUE );
            primitives.put( int.class,          Integer.MIN_VALUE );
            primitives.put( Integer.class,      Integer.MIN_VALUE );
            primitives.put( long.class,         Long.MIN_VALUE );
            primitives.put( Long.class,         Long.MIN_VALUE );
            primitives.put( float.class,        Float.NaN );
            primitives.put( Float.class,        Float.NaN );
            primitives.put( double.class,       Double.NaN );
            primitives.put( Double.class,       Double.NaN );
            primitives.put( boolean.class,      false );
            primitives.put( Boolean.class,      Boolean.FALSE );
            primitives.put( char.class,         (char) 0 );
            primitives.put( Character.class,    (char) 0 );
            primitives.put( String.class,       "" );
            // This check runs only when assertions are enabled.
            assert Double.doubleToRawLongBits( Double.NaN ) == 0x7ff8000000000000L : "The definition of Double.NaN has changed! Traditional value is 0x7ff8000000000000L "
                    + "whereas the new value is 0x" + Long.toHexString( Double.doubleToLongBits( Double.NaN ) ) + "L.";
	} // STATIC INITIALIZATION
	
	/**
	 * Compare which of two classes are literal equivalents
	 * @param c1
	 * @param c2
	 * @return Whether are same
	 */
	public static boolean areEquivalent( java.lang.Class<?> c1, java.lang.Class<?> c2 ) {

            // Beyond identity, only a primitive paired with its own wrapper is equivalent, in
            // either order.
            if( c1.equals( c2 ) ) return true;

            // Simple types
            if( crossCompare( c1, c2, Byte.class,           byte.class ) ) return true;
            if( crossCompare( c1, c2, Short.class,          short.class ) ) return true;
            if( crossCompare( c1, c2, Integer.class,        int.class ) ) return true;
            if( crossCompare( c1, c2, Long.class,           long.class ) ) return true;
            if( crossCompare( c1, c2, Float.class,          float.class ) ) return true;
            if( crossCompare( c1, c2, Double.class,         double.class ) ) return true;
            if( crossCompare( c1, c2, Boolean.class,        boolean.class ) ) return true;
            if( crossCompare( c1, c2, Character.class,      char.class ) ) return true;

            return false;
	}
	
	private static boolean crossCompare( Object x1, Object x2, Object y1, Object y2 ) {
		// Reference equality is enough for Class objects; order of the pair doesn't matter.
		return ( x1 == y1 && x2 == y2 ) || ( x1 == y2 && x2 == y1 );
	}
	
	/**
	 * 
	 * Converts the value to double, if possible.
	 * <p>
	 * By default, NaN or gibberish will be returned as NaN!
	 * 
         * @param value
	 * @param attemptStringParse Whether to perform strict string to double conversion as a last chance.
	 * @return a double number.
	 */
	public static double convertToDouble( Object value, boolean attemptStringParse ) {
		
		if( value instanceof Double /* also NaN */ )
			return (Double) value;
		
		if( null == value )
			return Double.NaN;
		
		// Large longs can lose precision here, e.g. 2^53 + 1 becomes 2^53.
		if( value instanceof Number )
                    /*
                     * NaN, Infinity... are returned as they are
                     */
                    return ((Number) value).doubleValue();
		
		if( attemptStringParse ) {
			
			if( value instanceof String ) {
                            // perform regular string conversions
                            try {
                                // parseDouble accepts "NaN", "Infinity" and surrounding
                                // whitespace; unparseable text falls through to NaN.
                                return Double.parseDouble( (String) value );
                            } catch( NumberFormatException e ) {
                            }
			}
		}
		
		return Double.NaN;
	}
        
        /**
         * Same as invoking 
         * {@link #convertToDouble(java.lang.Object, boolean) } with <code>attemptStringParse</code> 
         * param <code>false</code>
         * @param value
         */
	public static double convertToDouble( Object value ) {
            return convertToDouble( value, false );
	}
	
	/**
	 * 
	 * Converts numeric to long, if possible.
	 * Also checks for NaN of floats, but not integers since 0x80000000 is just as valid as other number. 
	 * <p>
         * NaN or gibberish will be returned as Long.MIN_VALUE!
	 * 
         * @param value
         * @see Long#MIN_VALUE
	 */
	public static long convertToLong( Object value ) {
		
		if( value instanceof Long )
			return (Long) value;
		
		if( value instanceof Number ) {
			
			// Ho-ho! NaN only be a problem when using doubles:
			if( 
					( value instanceof Double && ( (Double)value ).isNaN() ) ||
					( value instanceof Float && ( (Float)value ).isNaN() )
			)
				return Long.MIN_VALUE;
			
			// *** Integers, Longs don't rule out the Integer.MIN_VALUE:
			return ( (Number) value ).longValue();
		}
		// Strings and other non-numbers give Long.MIN_VALUE, the same value as a real
		// Long.MIN_VALUE.
		return Long.MIN_VALUE;
	}
        
        public static long convertToTimestamp( Object value ) {
            
            long longValue = convertToLong( value );
            // Doubles can loose precision beyond 2^53; we don't like that idea and treat it as error:
            // Only the upper bound is checked; negatives, including the Long.MIN_VALUE error
            // marker, pass.
            if( longValue > Constants.biggestLongThatCanBeCastToDoubleWithoutLosingPrecision )
                throw new RuntimeException( "Too big timestamp ( " + longValue + "). Our upper limit is 2^53 ("
                        + Constants.biggestLongThatCanBeCastToDoubleWithoutLosingPrecision + ") because we need to convert it to double and back without losing precision." );
            return longValue;
        }
	
        public static int convertToInt( Object value ) {
            return convertToInt( value, false );
        }
        
	/**
	 * 
	 * Converts numeric to int, if possible.
	 * Also checks for NaN of floats, but not integers since 0x80000000 is just as valid as other number. 
	 * <p>
         * NaN or gibberish will be returned as Integer.MIN_VALUE!
	 * 
	 * @param attemptStringParse Whether to perform strict string to int conversion as a last chance.
         * @return Signature as integer. 
         * @see java.lang.Integer#MIN_VALUE
	 */
	public static int convertToInt( Object value, boolean attemptStringParse ) {
		
		if( value instanceof Integer )
			return (Integer) value;
		
		if( value instanceof Number ) {
			
			// Ho-ho! NaN only be a problem when using doubles:
			if( 
					( value instanceof Double && ( (Double)value ).isNaN() ) ||
					( value instanceof Float && ( (Float)value ).isNaN() )
			)
				return Integer.MIN_VALUE;
			
			// *** Integers, Longs don't rule out the Integer.MIN_VALUE:
			return ((Number)value).intValue();
		}
		
		if( attemptStringParse ) {
			
			if( value instanceof String ) {
				try {
                                    // perform regular string conversions
                                    return Integer.parseInt( (String) value );
				} catch( NumberFormatException e ) {
					return Integer.MIN_VALUE;
				}
			}
		}
		
		return Integer.MIN_VALUE;
	}
	/**
	 * For the given object, let's look what type is it and try to convert it among numerics
         * @param <T> a destination type
	 * @param value An instance that we want to translate
	 * @param destinationType
	 * @return Value converted to the destination type, that tho reference should be destinationType
	 * @throws Exception 
	 */
	@SuppressWarnings( "unchecked" )
	public static <T> T convertSimilar( Object value, java.lang.Class<T> destinationType ) throws Exception {

		// A null value gives the destination's empty value.
		if( null == value )
			return getEmpty( destinationType );
		
		if( null == destinationType )
			throw new NullPointerException( "destinationType was null." );
		
		java.lang.Class<?> sourceType = value.getClass();
		
		// An equivalent type is returned as the same object, not copied.
		if( areEquivalent( sourceType, destinationType ) ) 
			return (T) value;

		if( byte.class == destinationType || Byte.class == destinationType )
			if( isInteger( sourceType ) )
				return (T) (Byte) ((Number) value).byteValue();
		
		if( short.class == destinationType || Short.class == destinationType )
			if( isInteger( sourceType ) )
				return (T) (Short) ((Number) value).shortValue();
		
		if( int.class == destinationType || Integer.class == destinationType )
			if( isInteger( sourceType ) )
				return (T) (Integer) ((Number) value).intValue();
		
		if( long.class == destinationType || Long.class == destinationType )
			if( isInteger( sourceType ) )
				return (T) (Long) ((Number) value).longValue();
		
		// Decimal sources reach only float, double and BigDecimal; decimal to integer falls to the
		// exception.
		if( float.class == destinationType || Float.class == destinationType )
			if( isInteger( sourceType ) || isDecimal( sourceType ) )
				return (T) (Float) ((Number) value).floatValue();
		
		if( double.class == destinationType || Double.class == destinationType )
			if( isInteger( sourceType ) || isDecimal( sourceType ) )
			return (T) (Double) ((Number) value).doubleValue();
		
		if( AtomicInteger.class == destinationType && isInteger( sourceType ) )
			return (T) new AtomicInteger( ((Number) value).intValue() );
		
		if( AtomicLong.class == destinationType && isInteger( sourceType ) )
			return (T) new AtomicLong( ((Number) value).longValue() );
		
		// *** BigSomethings:
		if( BigInteger.class == destinationType && isInteger( sourceType ) )
			return (T) new BigInteger( ((Number) value).toString() );
		
		// Built from toString, so double 0.1 becomes exactly 0.1; NaN or infinity make the
		// constructor throw NumberFormatException.
		if( BigDecimal.class == destinationType && ( isInteger( sourceType ) || isDecimal( sourceType ) ) )
			return (T) new BigDecimal( ((Number) value).toString() );
		
		if( Convertible.class.isAssignableFrom( destinationType ) ) {
			
			// The converter is an empty instance, so it needs what getEmpty needs; results not
			// assignable to the destination fall through.
			Object convertible = getEmpty( destinationType );
			if( convertible instanceof Convertible ){
				
				Object converted = ( (Convertible)convertible ).convert( value );
				if( null != converted && destinationType.isAssignableFrom( converted.getClass() ) ) {
					return (T) converted;
				}
			}
		}
		
		throw new Exception( "Can't convert!" );
	}
	
	/**
	 * Whether the class is an integer number type
	 * @param clazz
	 * @return Integer classes include AtomicInteger, AtomicLong and others.
	 */
	private static boolean isInteger( java.lang.Class<?> clazz ) {
		// Atomic and BigInteger types count, since conversions use only their Number methods.
		return byte.class == clazz || Byte.class == clazz ||
				short.class == clazz || Short.class == clazz ||
				int.class == clazz || Integer.class == clazz ||
				long.class == clazz || Long.class == clazz ||
				AtomicInteger.class == clazz || AtomicLong.class == clazz ||
				BigInteger.class == clazz ;
	}
	
	public static boolean isDecimal( java.lang.Class<?> clazz ) {
		return float.class == clazz || Float.class == clazz || double.class == clazz || Double.class == clazz || BigDecimal.class == clazz;
	}
	
	/**
	 * Types that can produce an instance of themselves from another value
	 */
	public interface Convertible {
		
            public Object convert( Object value );
	}
	
	public static boolean isNaN( Object o ) {
		
		// Any NaN payload counts here, unlike isEmpty; integer types and null are never NaN.
		if( o instanceof Number ) 
			return Double.isNaN( ((Number)o).doubleValue() );
		
		return false;
	}
	
	/**
	 * Static helpers only; not instantiable.
	 */
	private TypeHype() {}
}
