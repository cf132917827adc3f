// Stand-in for the host platform: traces bill rows up and down through the link entries of the bills in the database.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BFTrackerServiceHelper {
    /** One link row: a target row made from a source row. */
    private static final class Link {
        private final String entity;
        private final BFRowId target;
        private final BFRowId source;

        private Link(String entity, BFRowId target, BFRowId source) {
            this.entity = entity;
            this.target = target;
            this.source = source;
        }
    }

    /** For each given row of the entry (all rows of the bills when entryIds is empty), the rows made from it. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        if (billIds.length == 0) {
            return nodes;
        }
        List<Link> links = links();
        long tableId = stubs.Meta.type(entity).getAllEntities().get(entryKey).getTableId();
        Set<Long> rows = new HashSet<>(Arrays.asList(entryIds));
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "in", billIds).toArray())) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (rows.isEmpty() || rows.contains(row.getLong("id"))) {
                    nodes.add(down(new BFRowId(tableId, bill.getLong("id"), row.getLong("id")), links, new HashSet<>()));
                }
            }
        }
        return nodes;
    }

    /** For each linked row of the given bills, the rows it was made from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, Long[] billIds, Object option) {
        List<Link> links = links();
        Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
        Set<BFRowId> seen = new HashSet<>();
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Link link : links) {
            if (link.entity.equals(entity) && bills.contains(link.target.getBillId()) && seen.add(link.target)) {
                nodes.add(up(link.target, links, new HashSet<>()));
            }
        }
        return nodes;
    }

    /** path: the rows above this one, so a link cycle ends instead of repeating. */
    private static BFRowLinkDownNode down(BFRowId rowId, List<Link> links, Set<BFRowId> path) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(rowId);
        path.add(rowId);
        for (Link link : links) {
            if (link.source.equals(rowId) && !path.contains(link.target)) {
                node.getTNodes().put(link.target, down(link.target, links, path));
            }
        }
        path.remove(rowId);
        return node;
    }

    private static BFRowLinkUpNode up(BFRowId rowId, List<Link> links, Set<BFRowId> path) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId);
        path.add(rowId);
        for (Link link : links) {
            if (link.target.equals(rowId) && !path.contains(link.source)) {
                node.getSNodes().put(link.source, up(link.source, links, path));
            }
        }
        path.remove(rowId);
        return node;
    }

    /** Every link row of every bill whose entries carry a link entry. */
    private static List<Link> links() {
        List<Link> links = new ArrayList<>();
        for (String name : stubs.Meta.names()) {
            MainEntityType type = stubs.Meta.type(name);
            List<LinkEntryType> linkTypes = new ArrayList<>();
            for (EntityType e : type.getAllEntities().values()) {
                if (e instanceof LinkEntryType && e.getParent() != null && e.getParent().getParent() == type) {
                    linkTypes.add((LinkEntryType) e);
                }
            }
            if (linkTypes.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : BusinessDataServiceHelper.load(name, "id", new QFilter[0])) {
                for (LinkEntryType lk : linkTypes) {
                    EntityType entry = lk.getParent();
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        BFRowId target = new BFRowId(entry.getTableId(), bill.getLong("id"), row.getLong("id"));
                        for (DynamicObject l : row.getDynamicObjectCollection(lk.getName())) {
                            links.add(new Link(name, target, new BFRowId(l.getLong(lk.getSTableIdProp().getName()),
                                    l.getLong(lk.getSBillIdProp().getName()), l.getLong(lk.getSIdProp().getName()))));
                        }
                    }
                }
            }
        }
        return links;
    }
}
