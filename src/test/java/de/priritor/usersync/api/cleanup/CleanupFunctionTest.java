/*
 * Tests CleanupFunction against two dynamic proxies, with no real user store behind it. The
 * adapter proxy records each update or delete in `calls` and answers with a matching result, and
 * the status proxy collects every added result in `added`. Each test builds a function with
 * `function`, applies it to users from `user` whose timestamps lie before or after SYNC_START, and
 * checks the returned Optional together with both lists. JUnit Jupiter creates a new instance for
 * each test method, so each test starts with empty lists.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CleanupFunctionTest {

	/**
	 * A user timestamped SYNC_START + 1 counts as synced in this run; a timestamp of 1 lies before
	 * it, so the decider may pick that user.
	 */
	private static final long SYNC_START = 1_000_000L;

	/** Calls on the adapter, e.g. "update [ATTR_ACTIVE=false]" or "delete". */
	private final List<String> calls = new ArrayList<>();
	/** Results added to the status. */
	private final List<AtlasUserResult> added = new ArrayList<>();

	/**
	 * Only update and delete are answered; any other adapter method throws, which fails the test.
	 * update records the user's attributes as text, so assertions can search it, for example for
	 * "ATTR_ACTIVE=[false]".
	 */
	private final AtlasUserAdapter adapter = (AtlasUserAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{AtlasUserAdapter.class}, (proxy, method, args) -> {
				final String name = method.getName();
				if (name.equals("update")) {
					final AtlasUser user = (AtlasUser) args[0];
					calls.add("update " + user.getAttributes());
					return AtlasUserResult.builder(user.getReference()).resultingUser(user).operation(AtlasUserResult.Operation.UPDATED).build();
				}
				if (name.equals("delete")) {
					calls.add("delete");
					return AtlasUserResult.builder((AtlasUserReference) args[0]).operation(AtlasUserResult.Operation.DELETED).build();
				}
				throw new UnsupportedOperationException(name);
			});

	/**
	 * isCancelled always answers false, so the function never stops early; add records each result
	 * for comparison with the returned one.
	 */
	private final AtlasUserStatusObject status = (AtlasUserStatusObject) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{AtlasUserStatusObject.class}, (proxy, method, args) -> {
				if (method.getName().equals("add")) {
					added.add((AtlasUserResult) args[0]);
					return null;
				}
				if (method.getName().equals("isCancelled")) {
					return false;
				}
				throw new UnsupportedOperationException(method.getName());
			});

	/**
	 * The timestamp is stored as the string attribute ATLAS_USER_TIMESTAMP, and the groups as one
	 * list attribute, possibly empty.
	 */
	private static AtlasUser user(String name, long timestamp, boolean active, String... groups) {
		return AtlasUser.builder().findBy("ATTR_NAME", name).in(10L).active(active)
				.with("ATLAS_USER_TIMESTAMP", String.valueOf(timestamp))
				.with("ATTR_GROUPS", Arrays.asList(groups))
				.build();
	}

	/**
	 * The single kept-group pattern "keep-.*" matters only when removeAllGroups is true.
	 */
	private CleanupFunction function(CleanupBehaviour behaviour, CleanupDecider decider, boolean removeAllGroups) {
		return new CleanupFunction(SYNC_START, behaviour, decider, adapter, Collections.emptyList(), removeAllGroups,
				Collections.singletonList("keep-.*"), 0);
	}

	@Test
	void onlyUsersTheDeciderPicksAreCleanedUpAndOnlyOnce() {
		final CleanupFunction disable = function(CleanupBehaviour.DISABLE, new TimestampBasedCleanupDecider(), false);

		// A timestamp after the sync start means the user was seen in this run. An inactive user
		// with an old timestamp is treated as already cleaned up. Neither case touches the adapter
		// or the status.
		assertFalse(disable.apply(user("synced", SYNC_START + 1, true), status, false).isPresent(), "synced in this run");
		assertFalse(disable.apply(user("disabled-before", 1L, false), status, false).isPresent(), "cleaned up before");
		assertTrue(calls.isEmpty());
		assertTrue(added.isEmpty());

		// Active and old, so DISABLE performs exactly one update, sets ATTR_ACTIVE to false, and
		// adds the same result it returns.
		final Optional<AtlasUserResult> result = disable.apply(user("gone", 1L, true), status, false);
		assertTrue(result.isPresent());
		assertEquals(Collections.singletonList(result.get()), added);
		assertEquals(1, calls.size());
		assertTrue(calls.get(0).contains("ATTR_ACTIVE=[false]"), calls.get(0));

		// Under DELETE the inactive user that DISABLE skipped is deleted. Index 1 is checked
		// because `calls` still holds the earlier update.
		function(CleanupBehaviour.DELETE, new TimestampBasedCleanupDecider(), false).apply(user("gone", 1L, false), status, true);
		assertEquals("delete", calls.get(1));
	}

	@Test
	void usersCleanedUpBeforeLoseTheirGroupsExceptTheKeptOnesIfSoConfigured() {
		final CleanupFunction disable = function(CleanupBehaviour.DISABLE, new TimestampBasedCleanupDecider(), true);

		// The only group matches "keep-.*", so there is nothing to remove and no result.
		assertFalse(disable.apply(user("only-kept-groups", 1L, false, "keep-a"), status, false).isPresent());
		// The user was disabled before but still holds "staff", so an update removes it and keeps
		// "keep-a".
		final Optional<AtlasUserResult> result = disable.apply(user("disabled-before", 1L, false, "keep-a", "staff"), status, false);

		assertTrue(result.isPresent());
		assertEquals(1, calls.size());
		final Set<String> groups = result.get().getResultingUser().get().getAttributeValues("ATTR_GROUPS");
		assertEquals(Collections.singleton("keep-a"), groups);
	}

	@Test
	void aFailingDecisionIsRecordedAsFailedAndTheUserIsLeftAlone() {
		// This decider throws on every user, so the function never reaches the adapter.
		final CleanupDecider failing = (atlasUser, timestamp) -> {
			throw new CleanupDecisionException("script error");
		};

		// The exception message lands in a FAILED result, which is also added to the status, and
		// no update or delete is made.
		final Optional<AtlasUserResult> result = function(CleanupBehaviour.DELETE, failing, false).apply(user("u", 1L, true), status, false);

		assertTrue(result.isPresent());
		assertEquals(AtlasUserResult.Operation.FAILED, result.get().getOperation());
		assertTrue(result.get().getMessages().orElse(Collections.emptyList()).toString().contains("script error"));
		assertEquals(Collections.singletonList(result.get()), added);
		assertTrue(calls.isEmpty());
	}
}
