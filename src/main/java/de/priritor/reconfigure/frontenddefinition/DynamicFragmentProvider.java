package de.priritor.reconfigure.frontenddefinition;

import javax.annotation.Nullable;

/**
 * Provides the fragments that a frontend definition includes by {@code includeDynamicFragment}.
 */
public interface DynamicFragmentProvider {

    /**
     * @return the fragment, or {@code null} if there is none of that identifier
     */
    @Nullable
    String provideFragment(String identifier);

    /**
     * Provides no fragments.
     */
    class NullDynamicFragmentProvider implements DynamicFragmentProvider {
        @Nullable
        @Override
        public String provideFragment(String identifier) {
            return null;
        }
    }
}
