/*
 * Resolves users and groups from an import to saved ones. A user is found by external id, and then
 * by an email that differs only in case; a group is found from its full representation, and then
 * by name alone. Each lookup passes null as its second argument, together with the matching
 * service.
 */
package com.welvaren.service.editor;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.UserRepresentation;
import com.welvaren.repository.idm.GroupRepository;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AppDefinitionImportCachesTest extends AbstractIntegrationTest {

    @Autowired
    private GroupRepository groupRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private GroupService groupService;

    @Test
    void usersAndGroupsOfAnImportAreFoundByExternalIdThenByEmailOrName() {
        String key = newKey();
        User user = new User();
        user.setEmail(key + "@example.org");
        user.setExternalId("ext-" + key);
        userRepository.save(user);
        Group group = new Group();
        group.setName("group-" + key);
        group.setExternalId("gext-" + key);
        groupRepository.save(group);

        AppDefinitionImportUserCache userCache = new AppDefinitionImportUserCache();
        UserRepresentation byExternalId = new UserRepresentation();
        byExternalId.setExternalId("ext-" + key);
        // The representation carries only the external id, so that is what the match comes from.
        assertThat(userCache.getUser(byExternalId, null, userService).getId()).isEqualTo(user.getId());
        User emailOnly = new User();
        // The upper-cased local part still finds the user, so the email match ignores that
        // difference in case.
        emailOnly.setEmail(key.toUpperCase() + "@example.org");
        assertThat(userCache.getUser(new UserRepresentation(emailOnly), null, userService).getId()).isEqualTo(user.getId());

        AppDefinitionImportGroupCache groupCache = new AppDefinitionImportGroupCache();
        assertThat(groupCache.getGroup(new LightGroupRepresentation(group), null, groupService).getId()).isEqualTo(group.getId());
        Group nameOnly = new Group();
        nameOnly.setName("group-" + key);
        // A group with only its name set is found by that name.
        assertThat(groupCache.getGroup(new LightGroupRepresentation(nameOnly), null, groupService).getId()).isEqualTo(group.getId());
    }
}
