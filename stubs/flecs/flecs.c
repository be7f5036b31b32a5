/*
 * A stand-in for flecs, the entity component system written in C, made for this project
 * (io.github.meltevan.flecs); see flecs.h. It is not flecs: it does, plainly, what the part of
 * flecs's API declared in flecs.h does.
 *
 * An entity lives in the table of its exact, sorted set of ids; the table has one column per id
 * that has a size (a registered component) and an entity array, all indexed by row. A new entity
 * lives in the root table, which has no ids. Names are kept per entity with its parent. Systems
 * run in creation order; while one runs the world defers, queuing changes and applying them in
 * order when it returns. Observers hear OnAdd and OnSet.
 */
#include "flecs.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

const ecs_entity_t EcsOnAdd = 1;
const ecs_entity_t EcsOnSet = 2;

/* Ids below this one are the builtin events. */
#define FIRST_ENTITY_ID 16

/* One column of a table: the values of one sized id, one per row. */
typedef struct column_t {
    ecs_id_t id;
    ecs_size_t size;
    void *data;
} column_t;

struct ecs_table_t {
    ecs_type_t type;          /* its ids, sorted */
    int32_t *column_of;       /* per id of type: its column, or -1 */
    column_t *columns;
    int32_t column_count;
    ecs_entity_t *entities;   /* per row */
    int32_t count;
    int32_t capacity;
    int32_t lock;             /* while above 0 no entity moves in or out */
};

struct ecs_query_t {
    ecs_world_t *world;
    ecs_id_t ids[FLECS_TERM_COUNT_MAX];
    int32_t count;
};

/* An entity: where it lives, its name and parent, and its size if it is a component. */
typedef struct entity_t {
    ecs_record_t record;      /* first, so that a record is its entity_t too */
    ecs_entity_t parent;
    char *name;
    bool component;
    ecs_size_t size;
} entity_t;

typedef struct system_t {
    ecs_entity_t entity;
    ecs_query_t query;
    ecs_run_action_t run;
} system_t;

typedef struct observer_t {
    ecs_entity_t entity;
    ecs_query_t query;
    ecs_entity_t events[FLECS_EVENT_DESC_MAX];
    ecs_iter_action_t callback;
} observer_t;

typedef enum command_kind_t { CMD_ADD, CMD_ENSURE, CMD_SET, CMD_MODIFIED } command_kind_t;

/* A change queued while the world defers. value is a copy (set) or the storage ensure gave out. */
typedef struct command_t {
    command_kind_t kind;
    ecs_entity_t entity;
    ecs_id_t id;
    size_t size;
    void *value;
} command_t;

struct ecs_world_t {
    entity_t **entities;      /* by id; NULL where no entity lives */
    int32_t entity_capacity;
    ecs_entity_t next_id;

    ecs_table_t **tables;     /* in creation order; tables[0] is the root table */
    int32_t table_count;
    int32_t table_capacity;

    ecs_query_t **queries;    /* made by ecs_query_init and not yet finished */
    int32_t query_count;
    int32_t query_capacity;

    system_t **systems;       /* in creation order */
    int32_t system_count;
    int32_t system_capacity;

    observer_t **observers;
    int32_t observer_count;
    int32_t observer_capacity;

    command_t *commands;      /* in the order they were queued */
    int32_t command_count;
    int32_t command_capacity;
    int32_t defer;            /* above 0 while a system runs */

    ecs_world_info_t info;
};

/* Grows array so that it holds at least needed elements of elem_size bytes. */
static void *grow(void *array, int32_t *capacity, int32_t needed, size_t elem_size) {
    if (needed <= *capacity) {
        return array;
    }
    int32_t capacity_new = *capacity ? *capacity : 4;
    while (capacity_new < needed) {
        capacity_new *= 2;
    }
    array = realloc(array, (size_t)capacity_new * elem_size);
    if (!array) {
        fprintf(stderr, "flecs stand-in: out of memory\n");
        abort();
    }
    *capacity = capacity_new;
    return array;
}

/* -- Entities -- */

static entity_t *entity_get(const ecs_world_t *world, ecs_entity_t entity) {
    if (entity >= (ecs_entity_t)world->entity_capacity) {
        return NULL;
    }
    return world->entities[entity];
}

static int32_t type_index(const ecs_table_t *table, ecs_id_t id) {
    for (int32_t i = 0; i < table->type.count; i++) {
        if (table->type.array[i] == id) {
            return i;
        }
    }
    return -1;
}

static int32_t column_index(const ecs_table_t *table, ecs_id_t id) {
    int32_t i = type_index(table, id);
    return i == -1 ? -1 : table->column_of[i];
}

/* Appends entity as a new row with zeroed values; returns the row. */
static int32_t table_append(ecs_table_t *table, ecs_entity_t entity) {
    if (table->count == table->capacity) {
        int32_t capacity = table->capacity;
        table->entities = grow(table->entities, &capacity, table->count + 1, sizeof(ecs_entity_t));
        for (int32_t c = 0; c < table->column_count; c++) {
            column_t *column = &table->columns[c];
            column->data = realloc(column->data, (size_t)capacity * column->size);
            if (!column->data) {
                fprintf(stderr, "flecs stand-in: out of memory\n");
                abort();
            }
        }
        table->capacity = capacity;
    }
    int32_t row = table->count++;
    table->entities[row] = entity;
    for (int32_t c = 0; c < table->column_count; c++) {
        column_t *column = &table->columns[c];
        memset((char *)column->data + (size_t)row * column->size, 0, column->size);
    }
    return row;
}

/* Removes row by moving the last row into it. */
static void table_delete_row(ecs_world_t *world, ecs_table_t *table, int32_t row) {
    int32_t last = --table->count;
    if (row == last) {
        return;
    }
    ecs_entity_t moved = table->entities[last];
    table->entities[row] = moved;
    for (int32_t c = 0; c < table->column_count; c++) {
        column_t *column = &table->columns[c];
        memcpy((char *)column->data + (size_t)row * column->size,
               (char *)column->data + (size_t)last * column->size, column->size);
    }
    entity_get(world, moved)->record.row = (uint32_t)row;
}

/* Moves the entity of record to table dst with its values; refused if either table is locked. */
static bool move_entity(ecs_world_t *world, ecs_entity_t entity, ecs_record_t *record, ecs_table_t *dst) {
    ecs_table_t *src = record->table;
    if (src == dst) {
        return true;
    }
    if (src->lock || dst->lock) {
        fprintf(stderr, "flecs stand-in: entity %llu not moved: its table or the table it goes to is locked\n",
                (unsigned long long)entity);
        return false;
    }
    int32_t row = table_append(dst, entity);
    for (int32_t c = 0; c < dst->column_count; c++) {
        column_t *column = &dst->columns[c];
        int32_t src_column = column_index(src, column->id);
        if (src_column != -1) {
            memcpy((char *)column->data + (size_t)row * column->size,
                   (char *)src->columns[src_column].data + (size_t)record->row * column->size, column->size);
        }
    }
    table_delete_row(world, src, (int32_t)record->row);
    record->table = dst;
    record->row = (uint32_t)row;
    return true;
}

/* Makes the entity with this id, in the root table. */
static entity_t *entity_make(ecs_world_t *world, ecs_entity_t id) {
    if (id >= (ecs_entity_t)world->entity_capacity) {
        int32_t capacity = world->entity_capacity;
        world->entities = grow(world->entities, &capacity, (int32_t)id + 1, sizeof(entity_t *));
        memset(world->entities + world->entity_capacity, 0,
               (size_t)(capacity - world->entity_capacity) * sizeof(entity_t *));
        world->entity_capacity = capacity;
    }
    entity_t *e = calloc(1, sizeof(entity_t));
    e->record.table = world->tables[0];
    e->record.row = (uint32_t)table_append(world->tables[0], id);
    world->entities[id] = e;
    if (id >= world->next_id) {
        world->next_id = id + 1;
    }
    return e;
}

/* The entity with this id, made if it doesn't live yet. */
static entity_t *entity_ensure(ecs_world_t *world, ecs_entity_t id) {
    entity_t *e = entity_get(world, id);
    return e ? e : entity_make(world, id);
}

/* The child of parent named by the len characters at name, or 0. */
static ecs_entity_t find_child(const ecs_world_t *world, ecs_entity_t parent, const char *name, size_t len) {
    for (int32_t i = 0; i < world->entity_capacity; i++) {
        entity_t *e = world->entities[i];
        if (e && e->name && e->parent == parent && strlen(e->name) == len && !strncmp(e->name, name, len)) {
            return (ecs_entity_t)i;
        }
    }
    return 0;
}

static void set_name(entity_t *e, ecs_entity_t parent, const char *name, size_t len) {
    free(e->name);
    e->name = malloc(len + 1);
    memcpy(e->name, name, len);
    e->name[len] = '\0';
    e->parent = parent;
}

/* -- Tables -- */

static ecs_table_t *table_create(ecs_world_t *world, const ecs_id_t *ids, int32_t count) {
    ecs_table_t *table = calloc(1, sizeof(ecs_table_t));
    table->type.count = count;
    table->type.array = malloc(sizeof(ecs_id_t) * (count ? count : 1));
    if (count) {
        memcpy(table->type.array, ids, sizeof(ecs_id_t) * count);
    }
    table->column_of = malloc(sizeof(int32_t) * (count ? count : 1));
    table->columns = calloc(count ? count : 1, sizeof(column_t));
    for (int32_t i = 0; i < count; i++) {
        entity_t *e = entity_get(world, ids[i]);
        if (e && e->component && e->size > 0) {
            table->columns[table->column_count].id = ids[i];
            table->columns[table->column_count].size = e->size;
            table->column_of[i] = table->column_count++;
        } else {
            table->column_of[i] = -1;
        }
    }
    world->tables = grow(world->tables, &world->table_capacity, world->table_count + 1, sizeof(ecs_table_t *));
    world->tables[world->table_count++] = table;
    world->info.table_create_total++;
    return table;
}

/* The table of table's ids and id: table itself when it has id. */
static ecs_table_t *table_with(ecs_world_t *world, ecs_table_t *table, ecs_id_t id) {
    if (type_index(table, id) != -1) {
        return table;
    }
    int32_t count = table->type.count + 1;
    ecs_id_t *ids = malloc(sizeof(ecs_id_t) * count);
    int32_t n = 0;
    for (int32_t i = 0; i < table->type.count && table->type.array[i] < id; i++) {
        ids[n++] = table->type.array[i];
    }
    ids[n] = id;
    memcpy(ids + n + 1, table->type.array + n, sizeof(ecs_id_t) * (table->type.count - n));

    ecs_table_t *found = NULL;
    for (int32_t t = 0; t < world->table_count && !found; t++) {
        ecs_table_t *candidate = world->tables[t];
        if (candidate->type.count == count && !memcmp(candidate->type.array, ids, sizeof(ecs_id_t) * count)) {
            found = candidate;
        }
    }
    if (!found) {
        found = table_create(world, ids, count);
    }
    free(ids);
    return found;
}

static bool table_matches(const ecs_table_t *table, const ecs_query_t *query) {
    for (int32_t i = 0; i < query->count; i++) {
        if (type_index(table, query->ids[i]) == -1) {
            return false;
        }
    }
    return true;
}

static void table_free(ecs_table_t *table) {
    for (int32_t c = 0; c < table->column_count; c++) {
        free(table->columns[c].data);
    }
    free(table->columns);
    free(table->column_of);
    free(table->type.array);
    free(table->entities);
    free(table);
}

/* -- Events -- */

/* Calls each observer that listens to event, has one of ids among its terms and all of whose
 * terms the entity has, with an iterator over that entity. */
static void emit(ecs_world_t *world, ecs_entity_t event, ecs_entity_t entity, const ecs_id_t *ids, int32_t count) {
    entity_t *e = entity_get(world, entity);
    if (!e) {
        return;
    }
    for (int32_t o = 0; o < world->observer_count; o++) {
        observer_t *observer = world->observers[o];
        bool listens = false;
        for (int32_t ev = 0; ev < FLECS_EVENT_DESC_MAX && observer->events[ev]; ev++) {
            listens |= observer->events[ev] == event;
        }
        bool has_id = false;
        for (int32_t i = 0; i < count; i++) {
            for (int32_t t = 0; t < observer->query.count; t++) {
                has_id |= observer->query.ids[t] == ids[i];
            }
        }
        if (!listens || !has_id || !table_matches(e->record.table, &observer->query)) {
            continue;
        }
        ecs_iter_t it = {
            .world = world,
            .entities = &e->record.table->entities[e->record.row],
            .table = e->record.table,
            .count = 1,
            .offset = (int32_t)e->record.row,
            .query = &observer->query,
            .next_table = -1
        };
        world->info.observers_ran_total++;
        observer->callback(&it);
    }
}

/* Adds id to the entity; emits OnAdd when it is new. */
static void add_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id) {
    entity_t *e = entity_get(world, entity);
    if (!e) {
        return;
    }
    ecs_table_t *dst = table_with(world, e->record.table, id);
    if (dst != e->record.table && move_entity(world, entity, &e->record, dst)) {
        emit(world, EcsOnAdd, entity, &id, 1);
    }
}

/* -- Deferring -- */

static void enqueue(ecs_world_t *world, command_kind_t kind, ecs_entity_t entity, ecs_id_t id, size_t size, void *value) {
    world->commands = grow(world->commands, &world->command_capacity, world->command_count + 1, sizeof(command_t));
    world->commands[world->command_count++] = (command_t){ kind, entity, id, size, value };
}

/* Applies the queued commands in order, once the world no longer defers. */
static void defer_end(ecs_world_t *world) {
    if (--world->defer > 0) {
        return;
    }
    command_t *commands = world->commands;
    int32_t count = world->command_count;
    world->commands = NULL;
    world->command_count = 0;
    world->command_capacity = 0;
    for (int32_t i = 0; i < count; i++) {
        command_t *cmd = &commands[i];
        switch (cmd->kind) {
        case CMD_ADD:
            ecs_add_id(world, cmd->entity, cmd->id);
            break;
        case CMD_ENSURE: {
            void *ptr = ecs_ensure_id(world, cmd->entity, cmd->id, cmd->size);
            if (ptr && cmd->value) {
                memcpy(ptr, cmd->value, cmd->size);
            }
            break;
        }
        case CMD_SET:
            ecs_set_id(world, cmd->entity, cmd->id, cmd->size, cmd->value);
            break;
        case CMD_MODIFIED:
            ecs_modified_id(world, cmd->entity, cmd->id);
            break;
        }
        free(cmd->value);
    }
    free(commands);
}

/* -- World -- */

ecs_world_t *ecs_init(void) {
    ecs_world_t *world = calloc(1, sizeof(ecs_world_t));
    world->next_id = FIRST_ENTITY_ID;
    table_create(world, NULL, 0);
    return world;
}

int ecs_fini(ecs_world_t *world) {
    for (int32_t i = 0; i < world->entity_capacity; i++) {
        if (world->entities[i]) {
            free(world->entities[i]->name);
            free(world->entities[i]);
        }
    }
    for (int32_t i = 0; i < world->table_count; i++) {
        table_free(world->tables[i]);
    }
    for (int32_t i = 0; i < world->query_count; i++) {
        free(world->queries[i]);
    }
    for (int32_t i = 0; i < world->system_count; i++) {
        free(world->systems[i]);
    }
    for (int32_t i = 0; i < world->observer_count; i++) {
        free(world->observers[i]);
    }
    for (int32_t i = 0; i < world->command_count; i++) {
        free(world->commands[i].value);
    }
    free(world->entities);
    free(world->tables);
    free(world->queries);
    free(world->systems);
    free(world->observers);
    free(world->commands);
    free(world);
    return 0;
}

bool ecs_progress(ecs_world_t *world, ecs_ftime_t delta_time) {
    world->info.delta_time_raw = delta_time;
    world->info.delta_time = delta_time;
    world->info.world_time_total += delta_time;
    world->info.world_time_total_raw += delta_time;
    world->info.frame_count_total++;
    for (int32_t i = 0; i < world->system_count; i++) {
        system_t *system = world->systems[i];
        ecs_iter_t it = ecs_query_iter(world, &system->query);
        world->defer++;
        system->run(&it);
        world->info.systems_ran_total++;
        defer_end(world);
    }
    return true;
}

const ecs_world_info_t *ecs_get_world_info(const ecs_world_t *world) {
    ecs_world_info_t *info = (ecs_world_info_t *)&world->info;
    info->tag_id_count = 0;
    info->component_id_count = 0;
    for (int32_t i = 0; i < world->entity_capacity; i++) {
        entity_t *e = world->entities[i];
        if (e && e->component) {
            if (e->size > 0) {
                info->component_id_count++;
            } else {
                info->tag_id_count++;
            }
        }
    }
    info->table_count = world->table_count;
    return info;
}

/* -- Components and entities -- */

ecs_entity_t ecs_component_init(ecs_world_t *world, const ecs_component_desc_t *desc) {
    ecs_entity_t id = desc->entity;
    entity_t *e;
    if (id) {
        e = entity_ensure(world, id);
    } else {
        id = world->next_id;
        e = entity_make(world, id);
        if (desc->type.name) {
            set_name(e, 0, desc->type.name, strlen(desc->type.name));
        }
    }
    if (!e->component) {
        e->component = true;
        e->size = desc->type.size;
        world->info.id_create_total++;
        world->info.last_component_id = id;
    }
    return id;
}

ecs_entity_t ecs_new(ecs_world_t *world) {
    ecs_entity_t id = world->next_id;
    entity_make(world, id);
    return id;
}

ecs_entity_t ecs_entity_init(ecs_world_t *world, const ecs_entity_desc_t *desc) {
    ecs_entity_t id = desc->id;
    ecs_entity_t parent = desc->parent;
    const char *name = desc->name;
    if (!name) {
        if (!id) {
            id = ecs_new(world);
        }
        entity_t *e = entity_ensure(world, id);
        if (parent) {
            e->parent = parent;
        }
        return id;
    }

    const char *sep = desc->sep && desc->sep[0] ? desc->sep : ".";
    if (desc->root_sep && desc->root_sep[0] && !strncmp(name, desc->root_sep, strlen(desc->root_sep))) {
        name += strlen(desc->root_sep);
        parent = 0;
    }
    /* Each part before a separator names a parent, found or made. */
    const char *end;
    while ((end = strstr(name, sep)) != NULL) {
        size_t len = (size_t)(end - name);
        ecs_entity_t child = find_child(world, parent, name, len);
        if (!child) {
            child = ecs_new(world);
            set_name(entity_get(world, child), parent, name, len);
        }
        parent = child;
        name = end + strlen(sep);
    }
    if (!id) {
        id = find_child(world, parent, name, strlen(name));
        if (id) {
            return id;
        }
        id = ecs_new(world);
    }
    set_name(entity_ensure(world, id), parent, name, strlen(name));
    return id;
}

/* The entity at path below parent, or 0. */
static ecs_entity_t resolve_path(const ecs_world_t *world, ecs_entity_t parent, const char *path, const char *sep) {
    const char *end;
    while ((end = strstr(path, sep)) != NULL) {
        parent = find_child(world, parent, path, (size_t)(end - path));
        if (!parent) {
            return 0;
        }
        path = end + strlen(sep);
    }
    return find_child(world, parent, path, strlen(path));
}

ecs_entity_t ecs_lookup_path_w_sep(const ecs_world_t *world, ecs_entity_t parent, const char *path,
                                   const char *sep, const char *prefix, bool recursive) {
    if (!path || !path[0]) {
        return 0;
    }
    if (!sep || !sep[0]) {
        sep = ".";
    }
    if (prefix && prefix[0] && !strncmp(path, prefix, strlen(prefix))) {
        path += strlen(prefix);
        parent = 0;
        recursive = false;
    }
    /* recursive: when not found below parent, look below its parents in turn. */
    for (;;) {
        ecs_entity_t found = resolve_path(world, parent, path, sep);
        if (found || !recursive || !parent) {
            return found;
        }
        entity_t *e = entity_get(world, parent);
        parent = e ? e->parent : 0;
    }
}

void ecs_add_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id) {
    if (world->defer) {
        world->info.cmd.add_count++;
        enqueue(world, CMD_ADD, entity, id, 0, NULL);
        return;
    }
    add_id(world, entity, id);
}

void *ecs_ensure_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id, size_t size) {
    if (world->defer) {
        /* Storage of the command, holding the current value if there is one; the command copies
         * it into the entity when it is applied. */
        void *value = NULL;
        if (size) {
            value = calloc(1, size);
            void *current = ecs_get_mut_id(world, entity, id);
            if (current) {
                memcpy(value, current, size);
            }
        }
        world->info.cmd.ensure_count++;
        enqueue(world, CMD_ENSURE, entity, id, size, value);
        return value;
    }
    add_id(world, entity, id);
    return ecs_get_mut_id(world, entity, id);
}

void *ecs_get_mut_id(const ecs_world_t *world, ecs_entity_t entity, ecs_id_t id) {
    entity_t *e = entity_get(world, entity);
    if (!e) {
        return NULL;
    }
    int32_t column = column_index(e->record.table, id);
    return column == -1 ? NULL : ecs_record_get_by_column(&e->record, column, 0);
}

void ecs_set_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id, size_t size, const void *ptr) {
    if (world->defer) {
        void *value = NULL;
        if (size && ptr) {
            value = malloc(size);
            memcpy(value, ptr, size);
        }
        world->info.cmd.set_count++;
        enqueue(world, CMD_SET, entity, id, size, value);
        return;
    }
    add_id(world, entity, id);
    void *dst = ecs_get_mut_id(world, entity, id);
    if (dst && ptr) {
        memcpy(dst, ptr, size);
    }
    ecs_modified_id(world, entity, id);
}

void ecs_modified_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id) {
    if (world->defer) {
        world->info.cmd.modified_count++;
        enqueue(world, CMD_MODIFIED, entity, id, 0, NULL);
        return;
    }
    entity_t *e = entity_get(world, entity);
    if (e && type_index(e->record.table, id) != -1) {
        emit(world, EcsOnSet, entity, &id, 1);
    }
}

bool ecs_is_deferred(const ecs_world_t *world) {
    return world->defer > 0;
}

/* -- Tables -- */

ecs_record_t *ecs_record_find(const ecs_world_t *world, ecs_entity_t entity) {
    entity_t *e = entity_get(world, entity);
    return e ? &e->record : NULL;
}

void *ecs_record_get_by_column(const ecs_record_t *record, int32_t column, size_t size) {
    (void)size;
    column_t *c = &record->table->columns[column];
    return (char *)c->data + (size_t)record->row * c->size;
}

int32_t ecs_table_get_column_index(const ecs_world_t *world, const ecs_table_t *table, ecs_id_t id) {
    (void)world;
    return column_index(table, id);
}

ecs_table_t *flecs_table_traverse_add(ecs_world_t *world, ecs_table_t *table, ecs_id_t *id_ptr,
                                      ecs_table_diff_t *diff) {
    ecs_table_t *dst = table_with(world, table, *id_ptr);
    if (diff) {
        memset(diff, 0, sizeof(ecs_table_diff_t));
        if (dst != table) {
            diff->added.array = &dst->type.array[type_index(dst, *id_ptr)];
            diff->added.count = 1;
        }
    }
    return dst;
}

/* The stand-in never removes ids: removed is not read. */
bool ecs_commit(ecs_world_t *world, ecs_entity_t entity, ecs_record_t *record, ecs_table_t *table,
                const ecs_type_t *added, const ecs_type_t *removed) {
    (void)removed;
    if (!record) {
        record = ecs_record_find(world, entity);
        if (!record) {
            return false;
        }
    }
    if (!move_entity(world, entity, record, table)) {
        return false;
    }
    if (added && added->count) {
        emit(world, EcsOnAdd, entity, added->array, added->count);
    }
    return true;
}

void ecs_table_lock(ecs_world_t *world, ecs_table_t *table) {
    (void)world;
    table->lock++;
}

void ecs_table_unlock(ecs_world_t *world, ecs_table_t *table) {
    (void)world;
    table->lock--;
}

/* -- Queries -- */

static void query_set(ecs_query_t *query, ecs_world_t *world, const ecs_query_desc_t *desc) {
    query->world = world;
    query->count = 0;
    while (query->count < FLECS_TERM_COUNT_MAX && desc->terms[query->count].id) {
        query->ids[query->count] = desc->terms[query->count].id;
        query->count++;
    }
}

ecs_query_t *ecs_query_init(ecs_world_t *world, const ecs_query_desc_t *desc) {
    ecs_query_t *query = calloc(1, sizeof(ecs_query_t));
    query_set(query, world, desc);
    world->queries = grow(world->queries, &world->query_capacity, world->query_count + 1, sizeof(ecs_query_t *));
    world->queries[world->query_count++] = query;
    return query;
}

void ecs_query_fini(ecs_query_t *query) {
    ecs_world_t *world = query->world;
    for (int32_t i = 0; i < world->query_count; i++) {
        if (world->queries[i] == query) {
            world->queries[i] = world->queries[--world->query_count];
            break;
        }
    }
    free(query);
}

ecs_iter_t ecs_query_iter(const ecs_world_t *world, const ecs_query_t *query) {
    ((ecs_world_t *)world)->info.queries_ran_total++;
    return (ecs_iter_t){ .world = (ecs_world_t *)world, .query = query, .next_table = 0 };
}

/* Moves to the next non-empty table that has all the query's ids. */
bool ecs_iter_next(ecs_iter_t *it) {
    if (it->next_table < 0) {
        return false;
    }
    while (it->next_table < it->world->table_count) {
        ecs_table_t *table = it->world->tables[it->next_table++];
        if (table->count && table_matches(table, it->query)) {
            it->table = table;
            it->entities = table->entities;
            it->count = table->count;
            it->offset = 0;
            return true;
        }
    }
    ecs_iter_fini(it);
    return false;
}

/* The stand-in's iterator holds nothing to free: this only ends it. */
void ecs_iter_fini(ecs_iter_t *it) {
    it->table = NULL;
    it->entities = NULL;
    it->count = 0;
    it->next_table = -1;
}

void *ecs_field_w_size(const ecs_iter_t *it, size_t size, int8_t index) {
    (void)size;
    if (!it->table || index < 0 || index >= it->query->count) {
        return NULL;
    }
    int32_t column = column_index(it->table, it->query->ids[index]);
    if (column == -1) {
        return NULL;
    }
    column_t *c = &it->table->columns[column];
    return (char *)c->data + (size_t)it->offset * c->size;
}

/* The stand-in matches only an entity's own ids. */
bool ecs_field_is_self(const ecs_iter_t *it, int8_t index) {
    (void)it;
    (void)index;
    return true;
}

/* -- Systems and observers -- */

ecs_entity_t ecs_system_init(ecs_world_t *world, const ecs_system_desc_t *desc) {
    system_t *system = calloc(1, sizeof(system_t));
    system->entity = desc->entity ? desc->entity : ecs_new(world);
    query_set(&system->query, world, &desc->query);
    system->run = desc->run;
    world->systems = grow(world->systems, &world->system_capacity, world->system_count + 1, sizeof(system_t *));
    world->systems[world->system_count++] = system;
    return system->entity;
}

ecs_entity_t ecs_observer_init(ecs_world_t *world, const ecs_observer_desc_t *desc) {
    observer_t *observer = calloc(1, sizeof(observer_t));
    observer->entity = desc->entity ? desc->entity : ecs_new(world);
    query_set(&observer->query, world, &desc->query);
    memcpy(observer->events, desc->events, sizeof(observer->events));
    observer->callback = desc->callback;
    world->observers = grow(world->observers, &world->observer_capacity, world->observer_count + 1,
                            sizeof(observer_t *));
    world->observers[world->observer_count++] = observer;
    return observer->entity;
}
