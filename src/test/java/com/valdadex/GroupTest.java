package com.valdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdadex.BayunCore.GroupType;
import com.valdadex.util.BayunUtils;
import com.valdadex.util.KeyStorage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupTest extends StandInTest {

    @SuppressWarnings("unchecked")
    private List<HashMap<String, String>> myGroups() {
        Result result = call(core::getMyGroups);
        assertNull(result.error);
        return (List<HashMap<String, String>>) result.data.getSerializable("BayunMyGroupsArray");
    }

    private List<String> myGroupIds() {
        List<String> ids = new ArrayList<>();
        for (HashMap<String, String> group : myGroups()) {
            ids.add(group.get("id"));
        }
        return ids;
    }

    /** Creates a group and returns its id, the newest one in the caller's list. */
    private String create(String name, GroupType type) {
        assertNull(call((ok, failed) -> core.createGroupWithName(name, type, ok, failed)).error);
        List<String> ids = myGroupIds();
        return ids.get(ids.size() - 1);
    }

    /** Bob signs in once, so that he can be added, and alice signs in. */
    private void bobThenAlice() {
        signInOk("bob", "secret2");
        signOut();
        signInOk("alice", "secret1");
    }

    @Test
    public void createdGroupsAreListedWithTheirKeys() {
        signInOk("alice", "secret1");
        String sales = create("Sales", GroupType.PUBLIC);
        String board = create("Board", GroupType.PRIVATE);
        assertEquals("BayunGroupTypeCannotBeNull", call((ok, failed) -> core.createGroupWithName("None", null, ok, failed)).error);

        // Without the employee's private key, listing fetches it again and still keeps the group keys.
        BayunUtils.SecureStorage.putString("employeePrivateKey", "");
        new KeyStorage().setGroupKey("", sales);
        new KeyStorage().setGroupKey("", board);
        List<HashMap<String, String>> groups = myGroups();
        assertEquals(2, groups.size());
        assertEquals("Sales", groups.get(0).get("groupName"));
        assertEquals("PUBLIC", groups.get(0).get("groupType"));
        assertEquals("PRIVATE", groups.get(1).get("groupType"));
        assertEquals(32, new KeyStorage().getGroupKey(sales).length());
        assertEquals(32, new KeyStorage().getGroupKey(board).length());
    }

    @Test
    public void addedMemberSeesTheGroupAndUnlocksItsText() throws Exception {
        bobThenAlice();
        String team = create("Team", GroupType.PRIVATE);
        String locked = core.lockText("for the team", BayunCore.ENCRYPTION_POLICY_GROUP, team);
        assertNull(call((ok, failed) -> core.addGroupMember("bob", company, team, ok, failed)).error);
        signOut();

        signInOk("bob", "secret2");
        assertEquals(List.of(team), myGroupIds());
        assertEquals("for the team", core.unlockText(locked));
    }

    @Test
    public void addMemberMistakesAreReportedByName() {
        signInOk("alice", "secret1");
        String team = create("Team", GroupType.PRIVATE);
        assertEquals("BayunErrorEmployeeDoesNotExists", call((ok, failed) -> core.addGroupMember("nobody", company, team, ok, failed)).error);
        assertEquals("BayunErrorMemberAlreadyExistsInGroup", call((ok, failed) -> core.addGroupMember("alice", company, team, ok, failed)).error);
        assertEquals("BayunErrorCompanyNameCannotBeNull", call((ok, failed) -> core.addGroupMember("bob", "", team, ok, failed)).error);
        assertEquals("BayunErrorCompanyEmployeeIdCannotBeNull", call((ok, failed) -> core.addGroupMember("", company, team, ok, failed)).error);
        assertEquals("BayunErrorGroupIdCannotBeNull", call((ok, failed) -> core.addGroupMember("bob", company, "", ok, failed)).error);
    }

    @Test
    public void removedLeftAndDeletedGroupsLeaveTheLists() {
        bobThenAlice();
        String removedFrom = create("Removed", GroupType.PRIVATE);
        String left = create("Left", GroupType.PRIVATE);
        String deleted = create("Deleted", GroupType.PRIVATE);
        assertNull(call((ok, failed) -> core.addGroupMember("bob", company, removedFrom, ok, failed)).error);
        assertNull(call((ok, failed) -> core.addGroupMember("bob", company, deleted, ok, failed)).error);

        assertNull(call((ok, failed) -> core.removeGroupMember("bob", company, removedFrom, ok, failed)).error);
        assertNull(call((ok, failed) -> core.leaveGroup(left, ok, failed)).error);
        assertEquals("BayunErrorEmployeeDoesNotExistForGroupId", call((ok, failed) -> core.leaveGroup(left, ok, failed)).error);
        assertNull(call((ok, failed) -> core.deleteGroup(deleted, ok, failed)).error);
        assertEquals(List.of(removedFrom), myGroupIds());
        signOut();

        signInOk("bob", "secret2");
        assertTrue(myGroupIds().isEmpty());
    }

    @Test
    public void leftPublicGroupCanBeJoinedAgainButNotAPrivateOne() {
        signInOk("alice", "secret1");
        String open = create("Open", GroupType.PUBLIC);
        String closed = create("Closed", GroupType.PRIVATE);
        assertNull(call((ok, failed) -> core.leaveGroup(open, ok, failed)).error);
        assertNull(call((ok, failed) -> core.leaveGroup(closed, ok, failed)).error);

        // Without the company key, listing fetches it again and still keeps the group key.
        new KeyStorage().setCompanyKey("");
        new KeyStorage().setGroupKey("", open);
        Result unjoined = call(core::getUnjoinedPublicGroups);
        assertEquals(32, new KeyStorage().getGroupKey(open).length());
        List<?> groups = (List<?>) unjoined.data.getSerializable("BayunUnjoinedGroupsArray");
        assertEquals(1, groups.size());
        assertEquals(open, ((HashMap<?, ?>) groups.get(0)).get("id"));

        assertNull(call((ok, failed) -> core.joinPublicGroup(open, ok, failed)).error);
        assertEquals(List.of(open), myGroupIds());
        assertEquals("BayunErrorCannotJoinPrivateGroup", call((ok, failed) -> core.joinPublicGroup(closed, ok, failed)).error);
    }

    @Test
    public void groupByIdGivesItsMembers() {
        bobThenAlice();
        String team = create("Team", GroupType.PRIVATE);
        assertNull(call((ok, failed) -> core.addGroupMember("bob", company, team, ok, failed)).error);

        HashMap<?, ?> group = (HashMap<?, ?>) call((ok, failed) -> core.getGroupById(team, ok, failed)).data.getSerializable("BayunGetGroup");
        assertEquals("Team", group.get("groupName"));
        List<?> members = (List<?>) group.get("groupMembers");
        assertEquals(2, members.size());
        assertEquals("bob", ((HashMap<?, ?>) members.get(1)).get("companyEmployeeId"));
        assertEquals(company, ((HashMap<?, ?>) members.get(1)).get("companyName"));
        assertEquals("BayunErrorGroupDoesNotExistsForGroupId", call((ok, failed) -> core.getGroupById("999999", ok, failed)).error);
    }
}
