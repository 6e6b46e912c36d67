// Stand-in for the Atlassian host API: Jira's group picker search of the stand-in host, over the Crowd stand-in.
package standin;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;

import javax.annotation.Nullable;

/** Jira's group lookup on the stand-in host: the group of the name in the first active directory holding it. */
public class StandinGroupPickerSearchService implements GroupPickerSearchService {

    private final StandinCrowd crowd;

    public StandinGroupPickerSearchService(StandinCrowd crowd) {
        this.crowd = crowd;
    }

    @Nullable
    @Override
    public Group getGroupByName(String name) {
        if (name == null) {
            return null;
        }
        for (Directory directory : crowd.findAllDirectories()) {
            if (!directory.isActive()) {
                continue;
            }
            try {
                return crowd.findGroupWithAttributesByName(directory.getId(), name);
            } catch (GroupNotFoundException | DirectoryNotFoundException e) {
                // not in this directory
            }
        }
        return null;
    }
}
