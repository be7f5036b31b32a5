/*
 * A stand-in for flecs, the entity component system written in C, made for this project
 * (io.github.meltevan.flecs) because no registry these machines reach serves flecs. It is not
 * flecs: it declares only the part of flecs's API that the Java bindings call, under flecs's names
 * and argument order, and flecs.c implements that part plainly (worlds, components, named
 * entities, archetype tables, queries, systems and observers). The Maven build compiles it into
 * the shared library libflecs.so.
 */
#ifndef FLECS_H
#define FLECS_H

#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

typedef uint64_t ecs_id_t;
typedef ecs_id_t ecs_entity_t;
typedef int32_t ecs_size_t;
typedef uint32_t ecs_flags32_t;
typedef float ecs_ftime_t;

/* Opaque to callers. */
typedef struct ecs_world_t ecs_world_t;
typedef struct ecs_table_t ecs_table_t;
typedef struct ecs_query_t ecs_query_t;

/* Most terms a query, system or observer has; most events an observer listens to. */
#define FLECS_TERM_COUNT_MAX 32
#define FLECS_EVENT_DESC_MAX 8

/* A table flag of flecs. The stand-in has no non-fragmenting ids: it never sets this flag. */
#define EcsTableHasDontFragment (1u << 24)

/* The builtin events (entities of every world, below the first id a world hands out). */
extern const ecs_entity_t EcsOnAdd;
extern const ecs_entity_t EcsOnSet;

/* A list of ids. */
typedef struct ecs_type_t {
    ecs_id_t *array;
    int32_t count;
} ecs_type_t;

/* What a table move adds and removes. */
typedef struct ecs_table_diff_t {
    ecs_type_t added;
    ecs_type_t removed;
    ecs_flags32_t added_flags;
    ecs_flags32_t removed_flags;
} ecs_table_diff_t;

/* Where an entity lives: its table and its row in it. */
typedef struct ecs_record_t {
    ecs_table_t *table;
    uint32_t row;
} ecs_record_t;

/* An iterator over query results, one table (or, for an observer, one entity) at a time. */
typedef struct ecs_iter_t {
    ecs_world_t *world;
    ecs_entity_t *entities;   /* the entities of the current result */
    ecs_table_t *table;       /* their table */
    int32_t count;            /* how many */

    /* The stand-in's own state. */
    int32_t offset;           /* row of the first entity in table */
    const ecs_query_t *query; /* whose terms give the fields */
    int32_t next_table;       /* index of the world's table that next looks at first; -1: ended */
} ecs_iter_t;

typedef void (*ecs_iter_action_t)(ecs_iter_t *it);
typedef void (*ecs_run_action_t)(ecs_iter_t *it);

/* One query term: a component or tag id. */
typedef struct ecs_term_t {
    ecs_id_t id;
} ecs_term_t;

/* The terms end at the first id 0. */
typedef struct ecs_query_desc_t {
    ecs_term_t terms[FLECS_TERM_COUNT_MAX];
} ecs_query_desc_t;

typedef struct ecs_system_desc_t {
    ecs_entity_t entity;      /* 0: a new entity */
    ecs_query_desc_t query;
    ecs_run_action_t run;
} ecs_system_desc_t;

typedef struct ecs_observer_desc_t {
    ecs_entity_t entity;      /* 0: a new entity */
    ecs_query_desc_t query;
    ecs_entity_t events[FLECS_EVENT_DESC_MAX]; /* end at the first 0 */
    ecs_iter_action_t callback;
} ecs_observer_desc_t;

typedef struct ecs_entity_desc_t {
    ecs_entity_t id;          /* 0: find the entity by name or make a new one */
    ecs_entity_t parent;
    const char *name;         /* a path: each part before the last separator names a parent */
    const char *sep;          /* NULL: "." */
    const char *root_sep;     /* a name that starts with it is resolved from the root */
    const char *symbol;       /* the stand-in keeps no symbols */
} ecs_entity_desc_t;

typedef struct ecs_type_info_t {
    ecs_size_t size;          /* 0: a tag, which has no column */
    ecs_size_t alignment;
    ecs_entity_t component;
    const char *name;
} ecs_type_info_t;

typedef struct ecs_component_desc_t {
    ecs_entity_t entity;      /* 0: a new entity named type.name */
    ecs_type_info_t type;
} ecs_component_desc_t;

/* World statistics. The stand-in keeps the figures marked (*); the others stay 0. */
typedef struct ecs_world_info_t {
    ecs_entity_t last_component_id;      /* (*) */
    ecs_ftime_t delta_time_raw;          /* (*) */
    ecs_ftime_t delta_time;              /* (*) */
    ecs_ftime_t time_scale;
    ecs_ftime_t target_fps;
    ecs_ftime_t frame_time_total;
    ecs_ftime_t system_time_total;
    ecs_ftime_t emit_time_total;
    ecs_ftime_t merge_time_total;
    ecs_ftime_t rematch_time_total;
    double world_time_total;             /* (*) */
    double world_time_total_raw;         /* (*) */
    int64_t frame_count_total;           /* (*) */
    int64_t merge_count_total;
    int64_t eval_comp_monitors_total;
    int64_t rematch_count_total;
    int64_t id_create_total;             /* (*) ids registered by ecs_component_init */
    int64_t id_delete_total;             /* (*) */
    int64_t table_create_total;          /* (*) */
    int64_t table_delete_total;          /* (*) */
    int64_t pipeline_build_count_total;
    int64_t systems_ran_total;           /* (*) */
    int64_t observers_ran_total;         /* (*) */
    int64_t queries_ran_total;           /* (*) iterators made by ecs_query_iter */
    int32_t tag_id_count;                /* (*) registered with size 0 */
    int32_t component_id_count;          /* (*) registered with a size */
    int32_t pair_id_count;
    int32_t table_count;                 /* (*) */
    int32_t creation_time;
    struct {
        int64_t add_count;               /* (*) queued while deferred */
        int64_t remove_count;
        int64_t delete_count;
        int64_t clear_count;
        int64_t set_count;               /* (*) */
        int64_t ensure_count;            /* (*) */
        int64_t modified_count;          /* (*) */
        int64_t discard_count;
        int64_t event_count;
        int64_t other_count;
        int64_t batched_entity_count;
        int64_t batched_command_count;
    } cmd;
    const char *name_prefix;
} ecs_world_info_t;

/* World */
ecs_world_t *ecs_init(void);
int ecs_fini(ecs_world_t *world);
bool ecs_progress(ecs_world_t *world, ecs_ftime_t delta_time);
const ecs_world_info_t *ecs_get_world_info(const ecs_world_t *world);

/* Components and entities */
ecs_entity_t ecs_component_init(ecs_world_t *world, const ecs_component_desc_t *desc);
ecs_entity_t ecs_new(ecs_world_t *world);
ecs_entity_t ecs_entity_init(ecs_world_t *world, const ecs_entity_desc_t *desc);
ecs_entity_t ecs_lookup_path_w_sep(const ecs_world_t *world, ecs_entity_t parent, const char *path,
                                   const char *sep, const char *prefix, bool recursive);
void ecs_add_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id);
void *ecs_ensure_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id, size_t size);
void *ecs_get_mut_id(const ecs_world_t *world, ecs_entity_t entity, ecs_id_t id);
void ecs_set_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id, size_t size, const void *ptr);
void ecs_modified_id(ecs_world_t *world, ecs_entity_t entity, ecs_id_t id);
bool ecs_is_deferred(const ecs_world_t *world);

/* Tables */
ecs_record_t *ecs_record_find(const ecs_world_t *world, ecs_entity_t entity);
void *ecs_record_get_by_column(const ecs_record_t *record, int32_t column, size_t size);
int32_t ecs_table_get_column_index(const ecs_world_t *world, const ecs_table_t *table, ecs_id_t id);
ecs_table_t *flecs_table_traverse_add(ecs_world_t *world, ecs_table_t *table, ecs_id_t *id_ptr,
                                      ecs_table_diff_t *diff);
bool ecs_commit(ecs_world_t *world, ecs_entity_t entity, ecs_record_t *record, ecs_table_t *table,
                const ecs_type_t *added, const ecs_type_t *removed);
void ecs_table_lock(ecs_world_t *world, ecs_table_t *table);
void ecs_table_unlock(ecs_world_t *world, ecs_table_t *table);

/* Queries */
ecs_query_t *ecs_query_init(ecs_world_t *world, const ecs_query_desc_t *desc);
void ecs_query_fini(ecs_query_t *query);
ecs_iter_t ecs_query_iter(const ecs_world_t *world, const ecs_query_t *query);
bool ecs_iter_next(ecs_iter_t *it);
void ecs_iter_fini(ecs_iter_t *it);
void *ecs_field_w_size(const ecs_iter_t *it, size_t size, int8_t index);
bool ecs_field_is_self(const ecs_iter_t *it, int8_t index);

/* Systems and observers */
ecs_entity_t ecs_system_init(ecs_world_t *world, const ecs_system_desc_t *desc);
ecs_entity_t ecs_observer_init(ecs_world_t *world, const ecs_observer_desc_t *desc);

#endif
