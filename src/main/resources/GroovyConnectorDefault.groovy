import de.priritor.commons.data.StructuredData

/**
 * A Groovy connector: a class extending GroovyConnectorCode. Replace users() with the calls to your system
 * (okhttp3 and groovy.json are imported). The attribute mapping reads each user's keys as con.<key>; by default
 * id, username, fullName, email and GROUPS.
 */
class ConnectorCode extends GroovyConnectorCode {

    /** The users of the external system. */
    List<Map<String, Object>> users() {
        [
            [id: '1', username: 'jdoe', fullName: 'John Doe', email: 'jdoe@example.com', GROUPS: ['example-users']],
            [id: '2', username: 'rroe', fullName: 'Richard Roe', email: 'rroe@example.com', GROUPS: ['example-users', 'example-admins']]
        ]
    }

    /** Syncs all users: each one goes to syncWrapper.accept. */
    @Override
    void sync(SyncWrapper syncWrapper) {
        users().each { user -> syncWrapper.accept(user) }
    }

    /** Finds one user by the value of the primary attribute (by default the id). */
    @Override
    FindUserResult findUser(String identifier) {
        def matches = users().findAll { it.id == identifier || it.username == identifier }
        if (matches.isEmpty()) {
            return notFound()
        }
        if (matches.size() > 1) {
            return notUnique()
        }
        return found(StructuredData.create(matches.first()))
    }
}
