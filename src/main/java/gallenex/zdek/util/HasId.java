/*
 * Contract for objects that expose a long id, plus small nested helpers built on it: two
 * ZPredicate implementations for filtering by id and two Convertor implementations that extract
 * the id as a Long or as text. Each helper has a static get factory that infers the element type.
 */
package gallenex.zdek.util;

public interface HasId
{
        long    getId();

        /**
         * Matches elements whose id occurs in the given iterable; the iterable is stored, not
         * copied, so later changes to it affect later tests.
         */
        class ContainsIdPredicate< T extends HasId > implements ZPredicate< T >
        {
            // STATIC =========================================================================================================

            public static < T extends HasId > ZPredicate< T > get( Iterable< Long > idList )
            {
                return new ContainsIdPredicate<>( idList );
            }

            // PUBLIC =========================================================================================================

            @Override
            public boolean  test( T t )
            {
                // The primitive id is boxed to Long before being passed to Iterables.contains.
                return Iterables.contains( mIdList, t.getId() );
            }

            // PRIVATE =========================================================================================================

            public ContainsIdPredicate( Iterable< Long > idList )
            {
                mIdList = idList;
            }

            private Iterable< Long > mIdList;
        }

        class IdMatchPredicate< T extends HasId > implements ZPredicate< T >
        {
            // STATIC =========================================================================================================

            public static < T extends HasId > ZPredicate< T > get( Long id )
            {
                return new IdMatchPredicate<>( id );
            }

            // PUBLIC =========================================================================================================

            @Override
            public boolean  test( T t )
            {
                // Comparing a long with a Long unboxes mId, so a predicate built with a null id
                // throws NullPointerException on every test.
                return t.getId() == mId;
            }

            // PRIVATE =========================================================================================================

            public IdMatchPredicate( Long id )
            {
                mId = id;
            }

            private Long mId;
        }

        class IdPropertyGetter <T extends HasId > implements Convertor< Long, T >
        {
            public static < T extends HasId > Convertor< Long, T > get()
            {
                return new IdPropertyGetter<>();
            }

            @Override
            public Long convert( T t )
            {
                // A null element yields a null id instead of failing.
                return t == null ? null : t.getId();
            }
        }

        class IdTextPropertyGetter < T extends HasId> implements Convertor< String, T >
        {
            // STATIC =========================================================================================================

            public static < T extends HasId > Convertor< String, T > get()
            {
                return new IdTextPropertyGetter<>();
            }

            // PUBLIC =========================================================================================================

            @Override
            public String convert( T t )
            {
                // A null element throws NullPointerException here, unlike IdPropertyGetter.
                return "" + t.getId();
            }
        }
}
